/*
 * Part of the STAND-IN for the dealer's web service (see ServidorWS): the commands of the vehicle stock, vehicle records, costs and ads.
 */
package movi.stubs.ws;

class ModuloEstoque {
    private final ServidorWS ws;

    ModuloEstoque(ServidorWS ws) {
        this.ws = ws;
    }
}
