// Stand-in for the CoAP library that no registry serves: only the members the library code and a
// script client call, with the CoAP work handed to Californium (org.eclipse.californium).
package it.unipr.netsec.mjcoap.coap.client;

import it.unipr.netsec.mjcoap.coap.message.CoapRequest;
import it.unipr.netsec.mjcoap.coap.message.CoapRequestMethod;
import it.unipr.netsec.mjcoap.coap.message.CoapResponse;
import it.unipr.netsec.mjcoap.coap.provider.CoapURI;

import java.util.concurrent.TimeUnit;

import org.eclipse.californium.core.CoapHandler;
import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.coap.Request;
import org.eclipse.californium.core.config.CoapConfig;
import org.eclipse.californium.core.network.CoapEndpoint;
import org.eclipse.californium.elements.config.Configuration;
import org.eclipse.californium.elements.config.UdpConfig;

/** A CoAP client; requests are answered on the handler. An unanswered request fails after a few seconds. */
public class CoapClient {

	static {
		CoapConfig.register();
		UdpConfig.register();
	}

	private final CoapEndpoint endpoint;
	private final org.eclipse.californium.core.CoapClient client=new org.eclipse.californium.core.CoapClient();

	public CoapClient() {
		Configuration config=Configuration.createStandardWithoutFile();
		// short exchange: about 3.5 s (at most 5.25 s) until an unanswered request fails
		config.set(CoapConfig.ACK_TIMEOUT, 500, TimeUnit.MILLISECONDS);
		config.set(CoapConfig.MAX_RETRANSMIT, 2);
		endpoint=new CoapEndpoint.Builder().setConfiguration(config).build();
		client.setEndpoint(endpoint);
	}

	/** Sends a request; format -1 sends no content format, a null value no payload. */
	public void request(CoapRequestMethod method, CoapURI uri, int format, byte[] value, final CoapResponseHandler handler) {
		Request req=new Request(CoAP.Code.valueOf(method.name()));
		req.setURI(uri.toString());
		if (value!=null) req.setPayload(value);
		if (format>=0) req.getOptions().setContentFormat(format);
		final CoapRequest request=new CoapRequest(req);
		client.advanced(new CoapHandler() {
			public void onLoad(org.eclipse.californium.core.CoapResponse response) {
				handler.onResponse(request, new CoapResponse(response.advanced()));
			}
			public void onError() {
				handler.onRequestFailure(request);
			}
		}, req);
	}

	/** Ends the client and frees its port. */
	public void halt() {
		client.shutdown();
		endpoint.destroy();
	}
}
