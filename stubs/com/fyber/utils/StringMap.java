// Stand-in for the ad SDK's string view of a value map: live, each value as its toString (null stays null).
package com.fyber.utils;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class StringMap extends AbstractMap<String, String> {
    private final Map<String, Object> values;

    public StringMap(Map<String, Object> values) {
        this.values = values;
    }

    @Override
    public Set<Entry<String, String>> entrySet() {
        Set<Entry<String, String>> entries = new LinkedHashSet<>();
        for (Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            entries.add(new SimpleImmutableEntry<>(e.getKey(), v == null ? null : v.toString()));
        }
        return entries;
    }
}
