// Stand-in for the CoAP library that no registry serves: only the members the library code and a
// script client call, with the CoAP work handed to Californium (org.eclipse.californium).
package it.unipr.netsec.mjcoap.coap.server;

import java.util.ArrayList;

import org.eclipse.californium.core.coap.CoAP.ResponseCode;
import org.eclipse.californium.core.config.CoapConfig;
import org.eclipse.californium.core.server.resources.CoapExchange;
import org.eclipse.californium.elements.config.Configuration;
import org.eclipse.californium.elements.config.UdpConfig;

/** A CoAP server on a UDP port, started by the constructor (which throws when the port can't be bound). */
public class CoapServer {

	static {
		CoapConfig.register();
		UdpConfig.register();
	}

	private final int port;
	private final Configuration config=Configuration.createStandardWithoutFile();
	private final ArrayList<ValueResource> resources=new ArrayList<>();
	private org.eclipse.californium.core.CoapServer server;
	private volatile boolean writeMode=false;

	public CoapServer(int port) {
		this.port=port;
		open();
	}

	private synchronized void open() {
		server=new org.eclipse.californium.core.CoapServer(config, port);
		for (ValueResource r : resources) server.add(r);
		try {
			server.start();
		}
		catch (RuntimeException e) {
			server.destroy();
			throw e;
		}
	}

	/** Whether a PUT may replace a resource value. */
	public void setWriteMode(boolean writeMode) {
		this.writeMode=writeMode;
	}

	/** Sets the block size of blockwise transfers; the endpoint is opened again with it. */
	public synchronized void setMaximumBlockSize(int size) {
		config.set(CoapConfig.PREFERRED_BLOCK_SIZE, size);
		config.set(CoapConfig.MAX_MESSAGE_SIZE, size);
		server.destroy();
		open();
	}

	/** Adds the resource, or replaces the format and value of the one of that name. */
	public synchronized void setResource(String name, int format, byte[] value) {
		for (ValueResource r : resources) {
			if (r.getName().equals(name)) {
				r.set(format, value);
				return;
			}
		}
		ValueResource r=new ValueResource(name);
		r.set(format, value);
		resources.add(r);
		server.add(r);
	}

	/** Stops the server and frees its port. */
	public synchronized void halt() {
		server.destroy();
	}

	private class ValueResource extends org.eclipse.californium.core.CoapResource {
		private int format;
		private byte[] value;

		ValueResource(String name) {
			super(name);
		}

		synchronized void set(int format, byte[] value) {
			this.format=format;
			this.value=value;
		}

		@Override
		public synchronized void handleGET(CoapExchange exchange) {
			exchange.respond(ResponseCode.CONTENT, value, format);
		}

		@Override
		public synchronized void handlePUT(CoapExchange exchange) {
			if (!writeMode) {
				exchange.respond(ResponseCode.METHOD_NOT_ALLOWED);
				return;
			}
			set(exchange.getRequestOptions().getContentFormat(), exchange.getRequestPayload());
			exchange.respond(ResponseCode.CHANGED);
		}
	}
}
