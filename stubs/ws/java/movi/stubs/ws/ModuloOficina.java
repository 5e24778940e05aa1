/*
 * Part of the STAND-IN for the dealer's web service (see ServidorWS): the commands of the workshop agenda, appointments board, service orders and appointment detail.
 */
package movi.stubs.ws;

class ModuloOficina {
    private final ServidorWS ws;

    ModuloOficina(ServidorWS ws) {
        this.ws = ws;
    }
}
