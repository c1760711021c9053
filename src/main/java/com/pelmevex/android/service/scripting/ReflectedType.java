/*
 * Collects reflected descriptions of a type's methods and fields, each keyed by member name in a
 * concurrent map. registerMethod filters out a fixed set of Object method names and any method
 * with an interface-typed parameter. Every remaining overload with the same name shares one
 * MethodInfo, whose return type comes from the first overload registered. registerField keeps only
 * the first field seen for each name.
 */
package com.pelmevex.android.service.scripting;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;

public class ReflectedType extends ReflectionBase {

    protected Type valueType;
    protected String typeName;
    protected int index;
    private ConcurrentHashMap<String, MethodInfo> methods;
    private ConcurrentHashMap<String, FieldInfo> fields;

    public ReflectedType() {
        this.name = "";
        this.methods = new ConcurrentHashMap<String, MethodInfo>();
        this.fields = new ConcurrentHashMap<String, FieldInfo>();
    }

    public void setValueType(Type valueType) {
        this.valueType = valueType;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }

    public ConcurrentHashMap<String, MethodInfo> getMethods() {
        return this.methods;
    }

    public ConcurrentHashMap<String, FieldInfo> getFields() {
        return this.fields;
    }

    /**
     * Matches by name only, so every overload of a listed name also matches, such as wait(long).
     */
    public Boolean isObjectMethod(String methodName) {
        Boolean retVal = false;
        String[] objMethods = new String[6];
        objMethods[0] = "notify";
        objMethods[1] = "notifyAll";
        objMethods[2] = "hashCode";
        objMethods[3] = "equals";
        objMethods[4] = "wait";
        objMethods[5] = "getClass";

        for (int i = 0; i < objMethods.length; i++) {
            if (methodName.equals(objMethods[i])) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    /**
     * Each parameter is judged by the text that TypeUtil.describeType produces for it. One
     * description containing "interface" anywhere is enough to return true.
     */
    public Boolean hasInterfaceParameter(Type[] parameters) {
        Boolean retVal = false;
        for (int j = 0; j < parameters.length; j++) {
            String p = TypeUtil.describeType(parameters[j], j);
            if (p.indexOf("interface") >= 0) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    /**
     * Overloads are merged by name. For example, registering foo(int) and then foo(String, int)
     * yields a single MethodInfo. It receives addParameter for position 0, and then for positions
     * 0 and 1, and it keeps the return type of foo(int).
     */
    public void registerMethod(Method method) {
        String methodName = method.getName();
        if (!isObjectMethod(methodName)) {
            Type[] parameters = method.getGenericParameterTypes();
            if (!hasInterfaceParameter(parameters)) {
                MethodInfo methodInfo = this.methods.get(methodName);
                if (methodInfo == null) {
                    methodInfo = new MethodInfo();
                    methodInfo.setName(methodName);
                    methodInfo.setValueType(method.getGenericReturnType());
                    this.methods.put(methodName, methodInfo);
                }
                for (int j = 0; j < parameters.length; j++) {
                    String p = TypeUtil.describeType(parameters[j], j);
                    methodInfo.addParameter(p, parameters[j], j);
                }
            }
        }
    }

    /**
     * If a second field has a name already present, it is ignored, and the stored generic type
     * stays the first one.
     */
    public void registerField(Field field) {
        String fieldName = field.getName();
        FieldInfo fi = this.fields.get(fieldName);
        if (fi == null) {
            fi = new FieldInfo();
            fi.setName(fieldName);
            fi.setValueType(field.getGenericType());
            this.fields.put(fieldName, fi);
        }
    }
}
