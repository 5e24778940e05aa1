/*
 * Part of the STAND-IN for the dealer's web service (see ServidorWS): the commands of the vehicle check-in, requests, parts and services, and the new-appointment menu.
 */
package movi.stubs.ws;

class ModuloCheckin {
    private final ServidorWS ws;

    ModuloCheckin(ServidorWS ws) {
        this.ws = ws;
    }
}
