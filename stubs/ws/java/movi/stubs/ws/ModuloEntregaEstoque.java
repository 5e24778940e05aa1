/*
 * Part of the STAND-IN for the dealer's web service (see ServidorWS): the commands of the delivery agenda and the vehicle stock and records.
 */
package movi.stubs.ws;

class ModuloEntregaEstoque {
    private final ServidorWS ws;

    ModuloEntregaEstoque(ServidorWS ws) {
        this.ws = ws;
    }
}
