/*
 * Holds type bindings under a lookup key and resolves a namespace and type name pair to its
 * reflected type description.
 */
package com.pelmevex.android.service.scripting;

import java.util.concurrent.ConcurrentHashMap;

public class TypeRegistry {

    private ConcurrentHashMap<String, TypeBinding> types;

    public TypeRegistry() {
        types = new ConcurrentHashMap<String, TypeBinding>();
    }

    public ConcurrentHashMap<String, TypeBinding> getTypes() {
        return this.types;
    }

    /**
     * The namespace selects the binding and the type name selects an entry within it. Null is
     * returned when either is absent.
     */
    public ReflectedType findTypeInfo(String namespace, String typeName) {
        ReflectedType result = null;
        if (this.types.containsKey(namespace)) {
            TypeBinding binding = this.types.get(namespace);
            ConcurrentHashMap<String, Object> rtypes = binding.getReflectedTypes();
            result = (ReflectedType) rtypes.get(typeName);
        }
        return result;
    }
}
