package dpdl.dpdlDpdlEngine.scripting;

import java.util.ArrayList;

/**
 * The operations a script hands to a handler; a handler that does not serve the name throws
 * NotHandledException.
 */
public interface ScriptApi
{
	public Object invokeFunction(String name, ArrayList params) throws ScriptException;

	public Object getVariable(String name) throws ScriptException;

	public void setVariable(String name, Object value) throws ScriptException;

	public Object callMethod(String name, Object target) throws ScriptException;

	public void setProperty(String name, Object target, Object obj) throws ScriptException;
}
