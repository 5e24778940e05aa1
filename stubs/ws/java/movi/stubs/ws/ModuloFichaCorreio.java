/*
 * Part of the STAND-IN for the dealer's web service (see ServidorWS): the commands of the vehicle follow-up sheet, the notifications inbox, rich content and the customer sign-in.
 */
package movi.stubs.ws;

class ModuloFichaCorreio {
    private final ServidorWS ws;

    ModuloFichaCorreio(ServidorWS ws) {
        this.ws = ws;
    }
}
