// Stand-in for the CoAP library that no registry serves: only the members the library code and a
// script client call, with the CoAP work handed to Californium (org.eclipse.californium).
package it.unipr.netsec.mjcoap.coap.message;

/** CoAP request methods. */
public enum CoapRequestMethod {
	GET, PUT
}
