/*
 * Part of the STAND-IN for the dealer's web service (see ServidorWS): the commands of leads, the home screen's counters, push messages and the consultant picker.
 */
package movi.stubs.ws;

class ModuloLeads {
    private final ServidorWS ws;

    ModuloLeads(ServidorWS ws) {
        this.ws = ws;
    }
}
