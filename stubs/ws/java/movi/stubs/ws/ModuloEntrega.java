/*
 * Part of the STAND-IN for the dealer's web service (see ServidorWS): the commands of the delivery agenda.
 */
package movi.stubs.ws;

class ModuloEntrega {
    private final ServidorWS ws;

    ModuloEntrega(ServidorWS ws) {
        this.ws = ws;
    }
}
