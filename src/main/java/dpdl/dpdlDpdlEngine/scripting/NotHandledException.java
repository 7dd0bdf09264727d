package dpdl.dpdlDpdlEngine.scripting;

/**
 * Thrown by a handler for a name it does not serve: not mine, try the next handler.
 */
public class NotHandledException extends ScriptException
{
	public NotHandledException()
	{
	}

	public NotHandledException(String msg)
	{
		super(msg);
	}
}
