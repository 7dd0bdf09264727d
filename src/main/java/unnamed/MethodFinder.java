package unnamed;

import dpdl.dpdlDpdlEngine.scripting.DpdlObject;

import java.lang.reflect.Method;

/**
 * Picks the public method of a class whose name and parameter count fit, and whose parameter types
 * take the given arguments (DpdlObject arguments by their wrapped value, as they are passed).
 */
public class MethodFinder {

    /** Returns null when no method fits. */
    public Method findMethod(Class clazz, String name, Object[] args) {
        Method[] methods = clazz.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Class[] types = methods[i].getParameterTypes();
            if (!methods[i].getName().equals(name) || types.length != args.length) continue;
            boolean fits = true;
            for (int j = 0; j < types.length && fits; j++) {
                Object value = args[j] instanceof DpdlObject ? ((DpdlObject) args[j]).getObject() : args[j];
                fits = fits(types[j], value);
            }
            if (fits) return methods[i];
        }
        return null;
    }

    private static boolean fits(Class type, Object value) {
        if (value == null) return !type.isPrimitive();
        if (type == int.class) return value instanceof Integer;
        if (type == long.class) return value instanceof Long || value instanceof Integer;
        if (type == double.class) return value instanceof Double || value instanceof Integer;
        if (type == boolean.class) return value instanceof Boolean;
        return type.isInstance(value);
    }
}
