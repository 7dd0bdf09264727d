// Stand-in for the CoAP library that no registry serves: only the members the library code and a
// script client call, with the CoAP work handed to Californium (org.eclipse.californium).
package org.zoolu.util;

/** Log levels. */
public enum LoggerLevel {
	INFO, DEBUG, TRACE
}
