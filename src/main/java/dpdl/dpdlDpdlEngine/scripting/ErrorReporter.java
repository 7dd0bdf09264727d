/*
 * Always throws a ScriptException whose message is the owning bridge's error prefix bytes as text,
 * the method name, a space and the cause's message.
 */
package dpdl.dpdlDpdlEngine.scripting;

public final class ErrorReporter
{
	private final ScriptObjectBridge owner;
	
	public final void throwError(String name, Exception ex) throws ScriptException 					   
	{
		throw new ScriptException(new String(ScriptObjectBridge.getErrorBytes(owner)) +
				name +
				" " + 
				ex.getMessage()
		);
	}

	ErrorReporter(ScriptObjectBridge bridge)
	{
		owner = bridge;
	}
}
