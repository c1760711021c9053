package com.pelmevex.android.service.ad;

import java.util.HashMap;
import java.util.Map;

/**
 * One device's additional ad call parameters of a VAST source, name to value (macros allowed).
 */
public class AdCallParams extends HashMap<String, String> {
    /**
     * Returns this map itself, so changes made through the result change these parameters.
     */
    public Map<String, String> getParams() {
        return this;
    }
}
