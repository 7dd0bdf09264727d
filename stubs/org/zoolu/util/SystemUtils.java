// Stand-in for the CoAP library that no registry serves: only the members the library code and a
// script client call, with the CoAP work handed to Californium (org.eclipse.californium).
// Californium logs through SLF4J, so the default logger is only kept.
package org.zoolu.util;

/** System-wide settings. */
public class SystemUtils {

	private static LoggerWriter defaultLogger=null;

	public static void setDefaultLogger(LoggerWriter logger) {
		defaultLogger=logger;
	}
}
