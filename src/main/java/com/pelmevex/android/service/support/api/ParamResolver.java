/*
 * Generic contract for setting a value of type T and resolving, looking up or substituting fields
 * with defaults.
 */
package com.pelmevex.android.service.support.api;

public interface ParamResolver<T> {
    void setValue(T p);

    String resolve(String field, String defVal);

    String lookup(String field, String defVal);

    String substitute(String field, String defVal);
}
