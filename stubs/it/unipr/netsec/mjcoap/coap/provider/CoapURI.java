// Stand-in for the CoAP library that no registry serves: only the members the library code and a
// script client call, with the CoAP work handed to Californium (org.eclipse.californium).
package it.unipr.netsec.mjcoap.coap.provider;

/** A CoAP URI such as coap://host:port/path. */
public class CoapURI {

	private final String uri;

	public CoapURI(String uri) {
		this.uri=uri;
	}

	public String toString() {
		return uri;
	}
}
