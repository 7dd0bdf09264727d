// Stand-in for the CoAP library that no registry serves: only the members the library code and a
// script client call, with the CoAP work handed to Californium (org.eclipse.californium).
package it.unipr.netsec.mjcoap.coap.server;

import org.eclipse.californium.core.coap.MediaTypeRegistry;

/** A named resource value with its content format. */
public class CoapResource {

	private final String name;
	private final int format;
	private final byte[] value;

	public CoapResource(String name, int format, byte[] value) {
		this.name=name;
		this.format=format;
		this.value=value;
	}

	public String getName() {
		return name;
	}

	public int getFormat() {
		return format;
	}

	public byte[] getValue() {
		return value;
	}

	/** The CoAP content-format number of a media type such as "text/plain"; -1 when unknown. */
	public static int getContentFormatIdentifier(String contentFormat) {
		return MediaTypeRegistry.parse(contentFormat);
	}

	/** The media type of a CoAP content-format number. */
	public static String getContentFormat(int format) {
		return MediaTypeRegistry.toString(format);
	}
}
