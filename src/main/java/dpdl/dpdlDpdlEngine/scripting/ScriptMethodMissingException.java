/*
 * Thrown when no method matches, so getField and setVariable can fall back to public fields.
 */
package dpdl.dpdlDpdlEngine.scripting;

public final class ScriptMethodMissingException extends ScriptException
{
	 public ScriptMethodMissingException(String msg)
	 {
		  super(msg);
	 }
}
