// Stand-in for the CoAP library that no registry serves: only the members the library code and a
// script client call, with the CoAP work handed to Californium (org.eclipse.californium).
package org.zoolu.util;

import java.util.HexFormat;

/** Byte helpers. */
public class ByteUtils {

	/** The bytes of a hex string such as "0x3132". */
	public static byte[] hexToBytes(String hex) {
		return HexFormat.of().parseHex(hex.startsWith("0x")? hex.substring(2) : hex);
	}
}
