package dpdl.dpdlDpdlEngine.scripting;

/**
 * Thrown by extensions for a name they do not serve; the next handler is tried.
 */
public class ScriptException2 extends NotHandledException
{
	public ScriptException2()
	{
	}

	public ScriptException2(String msg)
	{
		super(msg);
	}
}
