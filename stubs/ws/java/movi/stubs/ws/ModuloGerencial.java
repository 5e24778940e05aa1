/*
 * Part of the STAND-IN for the dealer's web service (see ServidorWS): the commands of statistics (Relatorios), the customer profile and its accounts, timeline, accesses and contacts.
 */
package movi.stubs.ws;

class ModuloGerencial {
    private final ServidorWS ws;

    ModuloGerencial(ServidorWS ws) {
        this.ws = ws;
    }
}
