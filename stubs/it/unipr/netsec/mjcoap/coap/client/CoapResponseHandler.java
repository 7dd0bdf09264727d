// Stand-in for the CoAP library that no registry serves: only the members the library code and a
// script client call, with the CoAP work handed to Californium (org.eclipse.californium).
package it.unipr.netsec.mjcoap.coap.client;

import it.unipr.netsec.mjcoap.coap.message.CoapRequest;
import it.unipr.netsec.mjcoap.coap.message.CoapResponse;

/** Receives the outcome of a CoapClient request. */
public interface CoapResponseHandler {

	void onResponse(CoapRequest request, CoapResponse response);

	void onRequestFailure(CoapRequest request);
}
