/*
 * Resolves dotted script names against the variables of its ScriptContext and carries them out on
 * Java objects by reflection. For "var.Name", getVariable calls getName() or reads a public field,
 * setVariable calls setName(value) or writes a public field, and invokeFunction calls the named
 * method found through MethodFinder; undotted names are built-ins for creating objects, loading
 * classes and making typed nulls. DpdlObject arguments are unwrapped before each call and results
 * pass through wrapResult. Names it does not serve end in NotHandledException, and setListener
 * must come first, since every lookup goes through the stored context.
 */
package dpdl.dpdlDpdlEngine.scripting;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import unnamed.MethodFinder;
import unnamed.ObjectReferences;

/*
 * Bridges script calls to Java objects through reflection.
 */
public final class ScriptObjectBridge implements ScriptListener, Serializable
{
	/**
	 * Byte arrays turned into strings where they are used: the refusal message printed when a
	 * built-in cannot resolve a name, the two built-in function names compared in invokeFunction,
	 * and the prefix for method invocation errors.
	 */
	private final byte[] refusalMessageBytes = {78, 79, 84, 32, 118, 97, 108, 105, 100, 32, 82, 101, 103, 105, 115, 116, 114, 97, 116, 105, 111, 110, 32, 75, 101, 121, 46, 32, 67, 111, 110, 116, 97, 99, 116, 32, 105, 110, 102, 111, 64, 115, 101, 101, 115, 111, 108, 117, 116, 105, 111, 110, 115, 46, 105, 116, 32, 102, 111, 114, 32, 97, 99, 116, 105, 118, 97, 116, 105, 111, 110};
	private final byte[] loadMethodBytes = {108, 111, 97, 100, 79, 98, 106};
	private final String loadMethodName = new String(loadMethodBytes);
	private final byte[] classMethodBytes = {103, 101, 116, 67, 108, 97, 115, 115};
	private final String classMethodName = new String(classMethodBytes);
	private final byte[] invocationErrorBytes = {69, 114, 114, 111, 114, 58, 32, 109, 101, 116, 104, 111, 100, 32, 105, 110, 118, 111, 107, 97, 116, 105, 111, 110, 32};
	/**
	 * Set by setListener; until then it is null and any dotted lookup fails with a
	 * NullPointerException.
	 */
	private ScriptContext listener;
	/**
	 * Given a class, a method name and the raw arguments, it returns the Method to call, or null
	 * when none fits.
	 */
	private MethodFinder methodFinder = new MethodFinder();
	/**
	 * Lets ErrorReporter read the private error prefix of the bridge it belongs to.
	 */
	static byte[] getErrorBytes(ScriptObjectBridge bridge)
	{
		return bridge.invocationErrorBytes;
	}
	
	/**
	 * Builds the exception thrown when a found method fails during invoke.
	 */
	private ErrorReporter errorReporter = new ErrorReporter(this);
	
	private DpdlObject emptyResult = new DpdlObject(null);
	
	/**
	 * Static caches filled lazily the first time createInstance's match test reaches them; shared
	 * by every bridge.
	 */
	private static Class dpdlObjectClass;
	private static Class objectClass;  

	/*
	 * Constructor.
	 */
	public ScriptObjectBridge() 
	{
		// The new ObjectReferences instance is not kept; name lookups go through its static lookup
		// method.
		new ObjectReferences();
	}

	public final void setListener(ScriptContext listener)
	{
		this.listener = listener;
	}

	/*
	 * get value of variable.property
	 */
	public final Object getVariable(String alias) throws ScriptException 
	{
		// Only a name with a dot after its first character is handled: "a.b" splits into variable
		// "a" and property "b", and "a.b.c" gives property "b.c", since the split is at the first
		// dot.
		int i = alias.indexOf('.');
		if (i > 0)
		{
			String variableName = alias.substring(0, i);
			String propertyName = alias.substring(i + 1);

			Object variable;
			// The variable must exist and be a DpdlObject; otherwise the call falls through to
			// NotHandledException.
			if ((variable = listener.lookupVariable(variableName)) != null
					&& variable instanceof DpdlObject)
			{
				Object var;
				DpdlObject obj = (DpdlObject)variable;
				if ((var = obj.getObject())==null)
				{
					throw new ScriptException("variable "
							+ variableName
							+ " == null");
				}
				return getField(var, propertyName);
			}	
		}

		// Undotted names, names starting with a dot and unknown or unwrapped variables are left to
		// other handlers.
		throw new NotHandledException();
	}

	public final void setVariable(String alias, Object value)
	throws ScriptException 
	{
		// Same split and lookup as getVariable; a wrapped null value is an error rather than being
		// left unhandled.
		int i = alias.indexOf('.');

		if (i > 0)
		{
			String variableName = alias.substring(0, i);
			String propertyName = alias.substring(i + 1);
			Object obj;

			if ((obj = listener.lookupVariable(variableName)) != null
					&& obj instanceof DpdlObject)
			{							
				Object var;
				DpdlObject variable = (DpdlObject)obj;
				if ((var = variable.getObject()) == null)
				{
					throw new ScriptException("variable "
							+ variableName
							+ " == null");
				}

				else
				{
					try
					{
						Object[] args = new Object[1];
						args[0] = value;
						// The setter name is "set" plus the property exactly as written, so
						// "p.Name" looks for setName while "p.name" looks for setname.
						invokeMethod(var, new StringBuffer()
						.append("set")
						.append(propertyName)
						.toString(), args);
					}
					catch (ScriptMethodMissingException sme)
					{
						// no setter: fall back to a public field
						Object javaValue = value;
						// Only a missing setter falls back to a field; the value is unwrapped
						// first so the field receives the plain Java object.
						if (javaValue instanceof DpdlObject)
						{                                                                                
							javaValue = ((DpdlObject)javaValue).getObject();
						}                                                                                
																										 
						Object entityValue = var;
						Class  clazz;                                                                    
						// When the variable holds a Class, the field is looked up on that class,
						// so a static field is written.
						if (entityValue instanceof Class)
						{                                                                                
							clazz = (Class)entityValue;                                                  
						}                                                                                
						else
						{                                                                                
							clazz = entityValue.getClass();                                                  
						}
						
						Field accessible  = null;
						try
						{						 
							// getField finds public fields only, inherited ones included; when
							// none exists the original missing-setter exception is rethrown.
							accessible  = clazz.getField(propertyName);
						}
						catch (NoSuchFieldException e)
						{
						}
						if (accessible != null)
						{
							try
							{
								// A wrong value type or an inaccessible field becomes a
								// ScriptException naming the property.
								accessible.set(var, javaValue);
							}
							catch (Exception e)
							{
								throw new ScriptException("Error in accessing "
								+ propertyName
								+ " "
								+ e.getMessage());
							}
						}
						else
						{
							throw sme;
						}
					}
					return;
				}
			}
		}

		throw new NotHandledException();
	}

	public final Object callMethod(String name, Object target)
	{
		// Answers every callMethod request with the string built from ScriptBase.nullBytes instead
		// of throwing.
		return new String(ScriptBase.nullBytes);
	}
	
	public final void setProperty(String name, Object target, Object value)
	{
		// Accepts every property set and does nothing with it.
		return;
	}

	/*
	 * invoke a method of a variable, or one of the built-in functions.
	 */
	public final Object invokeFunction(String alias, ArrayList params)
	throws ScriptException 
	{
		int i = alias.indexOf('.');

		// With a dot, "obj.run" calls run on obj's wrapped object with all parameters; without
		// one, the name is checked against the built-ins below.
		if (i > 0)
		{
			String variableName = alias.substring(0, i);
			String methodName   = alias.substring(i + 1);

			Object obj;
			if ((obj = listener.lookupVariable(variableName)) != null
					&& obj instanceof DpdlObject)
			{
				Object variable;
				DpdlObject dpdlVariable	= (DpdlObject)obj;
				if ((variable = dpdlVariable.getObject()) == null)
				{
					throw new ScriptException("variable "
							+ variableName
							+ " == null");
				}

				// All script arguments go in order; invokeMethod unwraps any DpdlObject among
				// them.
				return invokeMethod(variable, methodName, params.toArray());
			}
		}       
		else
		{
		   if (alias.equals(loadMethodName))
		   {
			   // The first parameter names the class; the rest, taken from a copy so params keeps
			   // its first entry, become the constructor arguments.
			   ArrayList constructorArgs = (ArrayList)params.clone();
				constructorArgs.remove(0);
				String name = params.get(0).toString();

				// Only undotted names are accepted: they are mapped through ObjectReferences, and
				// an unmapped name is used directly as a class name only when
				// ScriptBase.isUnlicensed() is false; otherwise the refusal message is printed.
				if (!name.contains("."))
				{
					String refName = ObjectReferences.lookup(name);
					if (refName == null)
					{
						if (!ScriptBase.isUnlicensed())
						{
							refName = params.get(0).toString();
						}
						else
						{
							System.out.println(new String(refusalMessageBytes));
						}
					}
					if (refName != null)
					{
						return createInstance(refName, constructorArgs);	
					}
					// No name resolved, so the script gets the string built from
					// ScriptBase.nullBytes.
					return new String(ScriptBase.nullBytes);
				}
				// A dotted name is refused outright, without any lookup.
				System.out.println(new String(refusalMessageBytes));
				return new String(ScriptBase.nullBytes);
				
		   }
			else if (alias.equals(classMethodName))
			{
				// Same resolution as the creation built-in, but without the dot test, and the
				// result is the loaded Class wrapped in a DpdlObject.
				String refName = ObjectReferences.lookup((String)params.get(0));
				if (refName == null)
				{
					if (!ScriptBase.isUnlicensed())
					{
						refName = params.get(0).toString();
					}
					else
					{
						System.out.println(new String(refusalMessageBytes));
					}
				}
				if (refName != null)
				{
					return new DpdlObject(loadClassByName(refName));
				}
				// Reached only when resolution failed.
				System.out.println(new String(refusalMessageBytes));
				return new String(ScriptBase.nullBytes);
			}
			else if (alias.equals("null"))
			{
				// Gives a null value that keeps its class, so DpdlObject.getNullClass can still
				// report the type; the name is loaded directly, without ObjectReferences.
				return new DpdlObject(null, loadClassByName((String)params.get(0)));
			}
		}

		throw new NotHandledException();
	}

	/*
	 * invoke a method on the given object or class.
	 */
	private Object invokeMethod(Object variable, String methodName, 
			Object[] params) throws ScriptException
	{	
		Method   method;
		try
		{
			Class clazz;                                                                                      
			// A Class variable means the method is sought on that class itself, for static calls;
			// otherwise the object's runtime class is searched.
			if (variable instanceof Class)
			{
				clazz = (Class)variable;                                                                      
			}
			else
			{
				clazz = variable.getClass();                                                                  
			}

			// MethodFinder receives the arguments before unwrapping, so DpdlObject wrappers are
			// still present when it picks the method.
			method = methodFinder.findMethod(clazz, methodName, params);
		}
		catch (Exception exp)
		{
			throw new ScriptException("Error method invocation "
					+ methodName
					+ exp.getMessage());
		}
		
		// A null result means no match; the distinct exception type lets getField and setVariable
		// fall back to public fields.
		if(method == null)
		{
			throw new ScriptMethodMissingException("Error: unable to get method "
					+ methodName
					+ " ");
		}
		
		Object[] values = new Object[params.length];
		// Unwrapping fills a new array, so the caller's params array is left as it was.
		for(int i = params.length - 1 ; i >= 0; i--)
		{                                                                                                             
			Object param = params[i];
			if(param instanceof DpdlObject)
			{                                                                                                         
				param = ((DpdlObject)param).getObject();
			}                                                                         
			values[i] = param;
		}
		
		try
		{
			// The declared return type goes to wrapResult, so a null result still carries its type
			// in the DpdlObject.
			return wrapResult(method.invoke(variable, values), method.getReturnType());
		}
		catch (Exception e)
		{	
			// Failures from invoke, including exceptions thrown by the called method, become a
			// ScriptException with the error prefix and the method name.
			errorReporter.throwError(methodName, e);
			return emptyResult;
		}
	}
	/*
	 * create a new object with the first declared constructor that fits the parameters.
	 */
	private static Object createInstance(String className, ArrayList params) throws ScriptException
	{	
		try
		{						
			Class clazz = null;
			if ((clazz = loadClassByName(className))==null)
			{                                          
				return null;                                                                
			}
			
			// The unwrapped values are used for matching and for the call, while params keeps the
			// wrappers for DpdlObject parameters.
			Object[] values = new Object[params.size()];
			for(int i = 0; i < values.length; i++)
			{                                                               
				Object o = params.get(i);
				if(o instanceof DpdlObject)
				{                                                               
					values[i] = ((DpdlObject)o).getObject();                         
				}
				else
				{                                                               
					values[i] = o;                                              
				}                                                               
			}
			Class parameterType;

			// Declared constructors are tried in the order reflection returns them, and the first
			// whose parameter count and types fit is used.
			Constructor[] constructors = clazz.getDeclaredConstructors();
			for(int i = 0; i < constructors.length; i ++)
			{                                                                                   
				boolean match = false;
				Class[] parameterTypes = constructors[i].getParameterTypes();
				{                                                                               
					if(parameterTypes.length == values.length)
					{                                                    		                                          
						match = true;                                               
						for(int j = 0, count = parameterTypes.length; j < count; j++)
						{                                                
							parameterType = parameterTypes[j];
							// An argument fits when it is an instance of the type, or is an
							// Integer, Double or Boolean for int, double or boolean, or is a
							// DpdlObject for a DpdlObject parameter, which then gets the wrapper.
							// A null argument fails every test, so a call with null finds no
							// constructor.
							if(!parameterType.isInstance(values[j])  && 
									!(parameterType.equals(int.class) && values[j] instanceof Integer) && 
									!(parameterType.equals(double.class) && values[j] instanceof Double) && 
									!(parameterType.equals(boolean.class) && values[j] instanceof Boolean) &&
									!(parameterType.equals(dpdlObjectClass==null?(dpdlObjectClass=classForName("dpdl.dpdlDpdlEngine.scripting.DpdlObject")):dpdlObjectClass) && params.get(j) instanceof DpdlObject) &&
									!(parameterType.equals(objectClass==null?(objectClass=classForName("java.lang.Object")):objectClass) && values[j] instanceof Object))
							{
								match = false;                                     
								// Setting j to count ends the parameter loop at the first
								// mismatch.
								j = count;                                                  
							}                                                        
						}                                                            																							 
					}                                                                    
				}               
				
				if(match)
				{
					for(int j = 0; j < values.length; j++)
						if(parameterTypes[j].equals(dpdlObjectClass) && params.get(j) instanceof DpdlObject) values[j] = params.get(j);
					// The new object is wrapped with the class as its type, unless it is one of
					// the types wrapResult returns as they are, such as a new Integer.
					return wrapResult(constructors[i].newInstance(values), clazz);
				}
			}                                                                
		}
		catch (Exception e)
		{
			// Load, access and constructor failures all become a ScriptException.
			throw new ScriptException("Error loading DpdlObject "
					+ e.getMessage());
		}                                         
		// No constructor fitted, so null is returned; the creation built-in passes it back to the
		// script unchanged.
		return null;
	}
           
	/*
	 * Load the specified class with the context class loader of the current thread.
	 */
	private static Class loadClassByName(String className) throws ScriptException
	{
		try
		{
			// Uses the running thread's context class loader; any loading failure becomes a
			// ScriptException naming the class.
			return Thread.currentThread().getContextClassLoader().loadClass(className);
		}
		catch (Exception e)
		{
			throw new ScriptException("Error getting class "
									   + className
									   + " " 
									   + e.getMessage());
		}
	}

	/*
	 * get a property through its getter, or through a public field.
	 */
	private Object getField(Object variable, String propertyName)
	        throws ScriptException
	{
		try
		{
			// The getter name is "get" plus the property as written, called with no arguments:
			// "p.Size" calls getSize().
			return invokeMethod(variable, new StringBuffer()
					.append("get")
					.append(propertyName)
					.toString(), new Object[0]);
		}
		catch (ScriptMethodMissingException sme)
		{
			Class  clazz;                                                                              
			// A Class variable makes this a lookup of a public static field on that class.
			if (variable instanceof Class)
			{
				clazz = (Class)variable;                                                               
			}
			else
			{
				clazz = variable.getClass();                                                           
			}
			Field accessible  = null;
			try
			{
				accessible  = clazz.getField(propertyName);
			}
			catch (NoSuchFieldException e) {}
			if (accessible != null)
			{
				try
				{
					// The field's declared type is kept for wrapping, so a null field value still
					// reports its type.
					return wrapResult(accessible.get(variable), accessible.getType());
				}
				catch (Exception exp)
				{
					throw new ScriptException("Error in accessing "
							+ propertyName
							+ " " 
							+ exp.getMessage());
				}	
			}
			else
			{
				// Neither getter nor public field exists, so the missing-method exception reaches
				// the caller.
				throw sme;
			}
		}
	}
	/*
	 * Integer, String, Double, Long, Boolean and DpdlObject results
	 * are returned as they are, anything else is wrapped.
	 */
	 private static Object wrapResult(Object result, Class resultClass)	 
	{
		// A Boolean result passes through unchanged, while a Float or a null result becomes a
		// DpdlObject, since null matches no instanceof test.
		if ((result instanceof Integer) || (result instanceof String) || 
			 (result instanceof Double)  || (result instanceof Long)   || 
			 (result instanceof Boolean) || (result instanceof DpdlObject))
		{
			return result;
		}
		else 
		{
			return new DpdlObject(result, resultClass);
		}
	}
	 
 
		/**
		 * Turns ClassNotFoundException into an unchecked NoClassDefFoundError with the original as
		 * its cause, so createInstance can call it inside its match condition without a throws
		 * clause.
		 */
		private static Class classForName(String className)
		{
			try
			{
				return Class.forName(className);
			}
			catch (ClassNotFoundException e)
			{
				throw rethrow(new NoClassDefFoundError().initCause(e));
			}
		}
	 
	 /**
	  * The unchecked cast to T lets any Throwable be thrown without being declared; the
	  * RuntimeException return type lets callers write "throw rethrow(...)".
	  */
	 @SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow	(Throwable throwable)
			throws T
		{
			throw (T)throwable;
		}

}
