// Stand-in for the CoAP library that no registry serves: only the members the library code and a
// script client call, with the CoAP work handed to Californium (org.eclipse.californium).
// Californium logs through SLF4J, so this writer is only kept; nothing is written to it.
package org.zoolu.util;

import java.io.PrintStream;

/** A logger writing to a stream up to a level. */
public class LoggerWriter {

	private final PrintStream out;
	private final LoggerLevel level;

	public LoggerWriter(PrintStream out, LoggerLevel level) {
		this.out=out;
		this.level=level;
	}
}
