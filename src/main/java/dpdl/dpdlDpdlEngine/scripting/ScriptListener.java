/*
 * Adds to ScriptApi a setter for the ScriptContext an implementation works against.
 */
package dpdl.dpdlDpdlEngine.scripting;

public interface ScriptListener extends ScriptApi 
{	
	public void setListener(ScriptContext context);		
}
