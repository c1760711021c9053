package com.pelmevex.android.ad;

import java.util.HashMap;
import java.util.Map;

/**
 * The zone an ad is loaded for: its ad server id (the developer's site), its name and its
 * parameters.
 */
public class AdConfig {
    private final String id;
    private final String name;
    private final HashMap<String, String> params;

    public AdConfig(String id, String name, Map<String, String> params) {
        this.id = id;
        this.name = name;
        // Copied, so later changes to the caller's map do not reach this config. A null map throws
        // here.
        this.params = new HashMap<String, String>(params);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public HashMap<String, String> getParams() {
        return params;
    }
}
