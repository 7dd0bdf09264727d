package dpdl.dpdlDpdlEngine.scripting;

/**
 * Resolves a script variable name to its value, or null when the script has no such variable.
 */
public interface ScriptContext
{
	public Object lookupVariable(String name);
}
