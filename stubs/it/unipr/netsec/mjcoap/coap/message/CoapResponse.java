// Stand-in for the CoAP library that no registry serves: only the members the library code and a
// script client call, with the CoAP work handed to Californium (org.eclipse.californium).
package it.unipr.netsec.mjcoap.coap.message;

import org.eclipse.californium.core.coap.Response;

/** A received CoAP response. */
public class CoapResponse {

	private final Response response;

	public CoapResponse(Response response) {
		this.response=response;
	}

	public byte[] getPayload() {
		return response.getPayload();
	}

	/** The content-format number, -1 when the response has none. */
	public int getContentFormat() {
		return response.getOptions().getContentFormat();
	}
}
