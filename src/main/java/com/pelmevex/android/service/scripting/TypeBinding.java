package com.pelmevex.android.service.scripting;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One script namespace: the classes registered under its name, each reflected by its simple name.
 */
public class TypeBinding extends ReflectionBase {
    private final ConcurrentHashMap<String, Object> reflectedTypes = new ConcurrentHashMap<String, Object>();

    public ConcurrentHashMap<String, Object> getReflectedTypes() {
        return reflectedTypes;
    }

    /** Adds the class to the namespace with its public methods and fields. */
    @Override
    public void setValueType(Type valueType) {
        super.setValueType(valueType);
        // The cast throws ClassCastException when the type is not a plain Class, for example a
        // parameterized type.
        Class<?> clazz = (Class<?>) valueType;
        ReflectedType type = new ReflectedType();
        type.setName(clazz.getSimpleName());
        type.setTypeName(clazz.getName());
        type.setValueType(clazz);
        // The index is the number of types added before this one, e.g. 0 for the first class.
        type.setIndex(reflectedTypes.size());
        for (Method method : clazz.getMethods()) {
            type.registerMethod(method);
        }
        for (Field field : clazz.getFields()) {
            type.registerField(field);
        }
        // A later class with the same simple name replaces the earlier one.
        reflectedTypes.put(clazz.getSimpleName(), type);
    }
}
