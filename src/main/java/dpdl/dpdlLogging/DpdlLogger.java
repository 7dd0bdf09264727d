/*
 * Prints each message as one line to standard output, with calls serialized on the class.
 */
package dpdl.dpdlLogging;

public class DpdlLogger {
	   public synchronized static void log( String parmMsg ){
	      System.out.println( parmMsg );
	   }
	}
