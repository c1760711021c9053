/*
 * Keeps objects under generated string ids so they can be looked up and removed later; concurrent
 * add calls receive distinct ids.
 */
package com.pelmevex.android.service.scripting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The objects that scripts created, by id.
 */
public class ObjectStore {
    private final Map<String, Object> objects = new ConcurrentHashMap<String, Object>();
    private final AtomicInteger lastId = new AtomicInteger();

    public String add(Object object) {
        // Ids run obj1, obj2, and so on, and are not reused after remove.
        String id = "obj" + lastId.incrementAndGet();
        objects.put(id, object);
        return id;
    }

    public Object get(String id) {
        return objects.get(id);
    }

    public void remove(String id) {
        objects.remove(id);
    }
}
