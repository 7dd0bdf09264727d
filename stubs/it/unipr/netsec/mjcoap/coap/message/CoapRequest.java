// Stand-in for the CoAP library that no registry serves: only the members the library code and a
// script client call, with the CoAP work handed to Californium (org.eclipse.californium).
package it.unipr.netsec.mjcoap.coap.message;

import org.eclipse.californium.core.coap.Request;

/** A sent CoAP request. */
public class CoapRequest {

	private final Request request;

	public CoapRequest(Request request) {
		this.request=request;
	}

	/** Whether the request registers an observation. */
	public boolean hasObserveRegister() {
		return request.isObserve();
	}
}
