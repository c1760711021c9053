package com.pelmevex.android.service.scripting;

import java.lang.reflect.Type;

/**
 * Script argument names: "arg" + position + ":" + the Java type as Class.toString writes it, e.g.
 * "arg0:int", "arg1:class java.lang.String".
 */
public class TypeUtil {
    private static final Class<?>[] PRIMITIVES = {int.class, long.class, double.class, float.class,
            boolean.class, short.class, byte.class, char.class};

    public static String describeType(Type type, int index) {
        return "arg" + index + ":" + type;
    }

    public static Class<?> loadClass(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }

    /** The class that describeType wrote into the name; null when it names none. */
    public static Class<?> classForArgument(String argName) {
        // "arg1:class java.lang.String" leaves "class java.lang.String" and then
        // "java.lang.String"; "arg0:int" has no space, so indexOf gives -1 and "int" stays whole.
        String type = argName.substring(argName.indexOf(':') + 1);
        type = type.substring(type.indexOf(' ') + 1);
        // Class.forName cannot load primitive names, so those are matched first.
        for (Class<?> primitive : PRIMITIVES) {
            if (primitive.getName().equals(type)) {
                return primitive;
            }
        }
        try {
            return loadClass(type);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static int argumentOrder(String argName) {
        // Reads the digits between "arg" and the colon, e.g. 1 from "arg1:int".
        return Integer.parseInt(argName.substring(3, argName.indexOf(':')));
    }
}
