package dpdl.dpdlDpdlEngine.scripting;

/*
 * DpdlObject is implemented to store Object.
 * For a null value the class of the variable can be kept
 * as well, and retrieved with method getNullClass.
 */
public class DpdlObject 
{
	private Object  value;
	private Class	valueClass;
	
	/**
	 * The kept class stays null here; getNullClass then returns null while the value is null.
	 */
	public DpdlObject ()
	{
		this.value = null;
	}
	
	public DpdlObject (Object obj)
	{
		this.value = obj;
	}
	
	public DpdlObject (Object obj, Class objClass)
	{
		this.value 		= obj;
		this.valueClass = objClass;
	}
	
	/*
	 * Return a String for the class name.
	 */
	public String getClassName()
	{
		// Throws NullPointerException when the value is null; getNullClass gives a type even for a
		// null value.
		return value.getClass().getName();
	}
	
	/*
	 * Return an Object.
	 */
	public Object getObject()
	{
		return value;
	}
	
	/*
	 * Set an object.
	 */
	public void setObject(Object obj)
	{
		this.value 		= obj;
		// The kept class is cleared so a later null value does not report the class of an earlier
		// one.
		this.valueClass = null;		
	}
	
	/*
	 * Set an object.
	 */
	public void setObject(Object obj, Class objClass)
	{
		this.value 		= obj;
		this.valueClass = objClass;
	}

	/*
	 * Return the class of the value, or the stored class when the value is null.
	 */
	public Class getNullClass()
	{
		if(value == null) return valueClass;
		else return value.getClass();
	}

	/*
	 * (@see java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
		if(this==obj) return true;
		
		// Only another DpdlObject can be equal: it is unwrapped, so two wrappers compare by their
		// values (a bare value never equals its wrapper, as it can't answer the other way round).
		if(!(obj instanceof DpdlObject)) return false;
		obj = ((DpdlObject)obj).getObject();
		if(value == obj) return true;
		else if(value != null) return value.equals(obj);
		else return false;
	}

	/*
	 * Hashes by the value, like equals, so equal wrappers meet.
	 */
	public int hashCode()
	{
		return value == null ? 0 : value.hashCode();
	}
	
	/*
	 * Print out the value.
	 */
	public String toString()
	{
		if(value == null) return "null";
		else return new StringBuffer().append(value.toString()).toString();
	}
}
