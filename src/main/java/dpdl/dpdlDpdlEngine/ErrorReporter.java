/*
 * Static helpers that write error and message text through DpdlLogger. LogDpdlMsg ignores its
 * level argument, and the LEVEL constants are plain public ints that the shown code does not
 * check.
 */
package dpdl.dpdlDpdlEngine;

import dpdl.dpdlLogging.DpdlLogger;

public class ErrorReporter {

	public static int LEVEL0=0;
	public static int LEVEL1=1;
	public static int LEVEL2=2;
	public static int LEVEL3=3;
	public static int LEVEL4=4;
	
public ErrorReporter(){


}

public static void logErrorAtLine(String m,int line)
{

	DpdlLogger.log("ERROR: "+ m);
	// The trailing newline leaves a blank line after each reported error.
	DpdlLogger.log("at LINE nr. "+line+"\n");

}	
	
public static void Error(String m)
{
	DpdlLogger.log("#######################################################");
	DpdlLogger.log("ERROR at 0xefea94: ");
	DpdlLogger.log(m);
	DpdlLogger.log("########################################################");
}

public static void LogDpdlMsg(String m,int level)
{
	DpdlLogger.log(m);
}
	
	
	
}
