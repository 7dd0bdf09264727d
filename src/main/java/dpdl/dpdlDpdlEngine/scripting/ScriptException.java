package dpdl.dpdlDpdlEngine.scripting;

/*
 * Exception for DPDL operations.
 */
public class ScriptException extends Exception
{
	/**
	 * Creates a new instance of <code>ScriptException</code> without detail message.
	 */
	public ScriptException()
	{
	}
	
	/**
	 * Constructs an instance of <code>ScriptException</code> with the specified detail message.
	 * 
	 * @param msg the detail message.
	 */
	public ScriptException(String msg)
	{
		// The message is the only detail kept.
		super(msg);
	}
}
