/*
 * Gives ScriptApi a base in which each operation throws NotHandledException carrying the requested
 * name, so a subclass overrides only the calls it serves and every other call reports that it went
 * unhandled.
 */
package dpdl.dpdlDpdlEngine.scripting;

import java.util.ArrayList;

public abstract class ScriptBridgeBase implements ScriptApi 
{
	
	@Override
	public Object invokeFunction(String name, ArrayList params) throws NotHandledException
	{
		throw new NotHandledException(name);
	}

	@Override
	public Object getVariable(String name) throws NotHandledException
	{
		throw new NotHandledException(name);
	}

	@Override
	public void setVariable(String name, Object value) throws NotHandledException
	{
		throw new NotHandledException(name);
	}
	
	@Override
	public Object callMethod(String name,Object target) throws NotHandledException
	{
		throw new NotHandledException(name);
	}
	
	@Override
	public void setProperty(String name, Object target,Object obj)
			throws NotHandledException
	{
		throw new NotHandledException(name);
	}
}
