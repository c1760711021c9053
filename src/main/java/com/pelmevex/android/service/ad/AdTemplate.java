/*
 * Holds an ad template record (a numeric id, an optional type, a URI and a list of asset strings)
 * and converts it to and from org.json objects. readJson replaces each field from a parsed object.
 * writeJson and toJson emit the same keys, and toString prints that JSON.
 */
package com.pelmevex.android.service.ad;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdTemplate implements Serializable {
    Long id;
    String templateType;
    String templateUri;
    List<String> assets;

    public AdTemplate() {
        assets = new ArrayList<>();
    }

    public Long getId() {
        return id;
    }

    public String getTemplateUri() {
        return templateUri;
    }

    public List<String> getAssets() {
        return assets;
    }

    public void readJson(JSONObject jdoc) throws JSONException {
        id = jdoc.getLong("id");
        // Only template_type is optional and becomes null when absent. A missing id, template_uri
        // or assets key makes the getter throw JSONException.
        templateType = jdoc.has("template_type") ? jdoc.getString("template_type") : null;
        templateUri = jdoc.getString("template_uri");
        JSONArray jassets = jdoc.getJSONArray("assets");

        // A fresh list replaces the current one, so calling readJson again does not append to
        // earlier assets.
        assets = new ArrayList<String>();
        for (int j = 0; j < jassets.length(); j++) {
            String asset = jassets.getString(j);
            assets.add(asset);
        }
    }

    public void writeJson(JSONObject jdoc) throws JSONException {
        jdoc.put("id", id);
        // A null templateType omits the key, since JSONObject.put with a null value removes it.
        jdoc.put("template_type", templateType);
        jdoc.put("template_uri", templateUri);

        JSONArray jassets = new JSONArray(assets);
        jdoc.put("assets", jassets);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jdoc = new JSONObject();
        writeJson(jdoc);
        return jdoc;
    }

    @Override
    public String toString() {
        String rval;
        try {
            rval = toJson().toString();
        } catch (Exception e) {
            rval = "<invalid json>";
        }
        return rval;
    }
}
