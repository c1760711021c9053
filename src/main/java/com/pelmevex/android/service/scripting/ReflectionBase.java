package com.pelmevex.android.service.scripting;

import java.lang.reflect.Type;

/**
 * A named member of the script bridge with its Java type.
 */
public class ReflectionBase {
    protected String name;
    protected Type valueType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * TypeBinding overrides this so that it also reflects the class.
     */
    public void setValueType(Type valueType) {
        this.valueType = valueType;
    }
}
