/*
 * Extends the base AdSource JSON round trip with an optional name-to-URI map. readJson and
 * fillJson each run the superclass step first, then handle the "uri_mapping" object.
 */
package com.pelmevex.android.service.ad;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad source of the "mapped" bucket, carrying a "uri_mapping" table of names to URIs.
 */
public class MappedAd extends AdSource {
    private HashMap<String, String> uriMapping;

    public MappedAd() {
        super("mapped");
        uriMapping = new HashMap<String, String>();
    }

    public Map<String, String> getUriMapping() {
        // Recreates the map if the field is null, so callers never get null. The returned map is
        // the live field, so edits to it are written by fillJson.
        if (uriMapping == null) {
            uriMapping = new HashMap<String, String>();
        }
        return uriMapping;
    }

    @Override
    public void readJson(JSONObject jdoc) throws JSONException {
        super.readJson(jdoc);

        if (jdoc.has("uri_mapping")) {
            // A present key replaces the whole map, while an absent key keeps earlier entries.
            // names() is null for an empty object, which leaves the map empty.
            uriMapping = new HashMap<String, String>();
            JSONObject juriMapping = jdoc.getJSONObject("uri_mapping");
            JSONArray jnames = juriMapping.names();
            if (jnames != null) {
                for (int i = 0; i < jnames.length(); i++) {
                    String name = jnames.getString(i);
                    String value = juriMapping.getString(name);
                    uriMapping.put(name, value);
                }
            }
        }
    }

    @Override
    public void fillJson(JSONObject jdoc) throws JSONException {
        super.fillJson(jdoc);

        // An empty map writes no "uri_mapping" key, so reading back an empty mapping object and
        // writing it again drops the key.
        if (uriMapping != null && uriMapping.size() > 0) {
            JSONObject juriMapping = new JSONObject();
            for (Map.Entry<String, String> umEntry : uriMapping.entrySet()) {
                juriMapping.put(umEntry.getKey(), umEntry.getValue());
            }
            jdoc.put("uri_mapping", juriMapping);
        }
    }
}
