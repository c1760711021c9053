package com.pelmevex.android.service.scripting;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * A method of a reflected type; its parameters are kept in order by their descriptions.
 */
public class MethodInfo extends ReflectionBase {
    final List<String> parameters = new ArrayList<String>();

    /**
     * Only the description is kept, and a repeated description is stored once; type and index are
     * not used.
     */
    public void addParameter(String description, Type type, int index) {
        if (!parameters.contains(description)) {
            parameters.add(description);
        }
    }
}
