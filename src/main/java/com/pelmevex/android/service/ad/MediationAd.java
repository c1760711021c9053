/*
 * Reads a mediation ad source from JSON and turns its arguments into an ad request. readJson keeps
 * the raw JSON text and fills the call URI, method, argument and header maps, without calling the
 * superclass reader. toRequestJson, applyMacros and toQueryString then use those arguments. Any
 * argument value that equals a key in the MacroRegistry values map is replaced by that macro's
 * value.
 */
package com.pelmevex.android.service.ad;

import com.pelmevex.android.tracking.MacroRegistry;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mediation ad source: ad call URI, HTTP method, request arguments and headers.
 */
public class MediationAd extends AdSource implements Serializable {
    public static String mediationType = "mediation";
    private String callMethod;
    private Map<String, String> requestArgs;
    private Map<String, String> headers;
    /**
     * Exact text of the last object passed to readJson.
     */
    private String rawJson;
    private boolean hasAdUri;
    private String adCallUri = null;

    public String getAdCallUri() {
        return adCallUri;
    }

    public String getCallMethod() {
        return callMethod;
    }

    public String getRawJson() {
        return rawJson;
    }

    @Override
    public void readJson(JSONObject jdoc) throws JSONException {
        // Captured before any key is parsed, so it is set even if a later getter throws.
        rawJson = jdoc.toString();
        if (jdoc.has("ad_call_uri")) {
            adCallUri = jdoc.getString("ad_call_uri");
        }

        if (jdoc.has("call_method")) {
            callMethod = jdoc.getString("call_method");
        }

        if (jdoc.has("ad_call_request_args")) {
            requestArgs = new HashMap<String, String>();
            JSONObject jargs = jdoc.getJSONObject("ad_call_request_args");
            JSONArray jnames = jargs.names();
            if (jnames != null) {
                for (int i = 0; i < jnames.length(); i++) {
                    String name = jnames.getString(i);
                    String value = jargs.getString(name);
                    requestArgs.put(name, value);
                }
            }
        }

        if (jdoc.has("ad_call_headers")) {
            headers = new HashMap<String, String>();
            JSONObject jheaders = jdoc.getJSONObject("ad_call_headers");
            JSONArray jnames = jheaders.names();
            if (jnames != null) {
                for (int i = 0; i < jnames.length(); i++) {
                    String name = jnames.getString(i);
                    String value = jheaders.getString(name);
                    headers.put(name, value);
                }
            }
        }

        // hasAdUri is only ever set true. A later read without ad_call_uri keeps both the flag and
        // the previous URI.
        if (adCallUri != null) {
            hasAdUri = true;
        }
    }

    /**
     * Returns an empty object when there are no arguments. Otherwise it holds one entry per
     * argument plus "adUri". Example: with args {"lat":"%LAT%","location":"here","n":"5"}, lat
     * gets the %LAT% macro value, location gets "<%LAT% value>,<%LONG% value>", and n stays "5".
     */
    public JSONObject toRequestJson() throws JSONException {
        JSONObject req = new JSONObject();

        if (requestArgs != null && requestArgs.size() > 0) {
            // template substitution
            Map<String, Object> macros = MacroRegistry.getInstance().values;
            for (Map.Entry<String, String> reqEntry : requestArgs.entrySet()) {
                if (macros.containsKey(reqEntry.getValue())) {
                    // A macro value that is not a String throws ClassCastException here.
                    String val = (String) macros.get(reqEntry.getValue());
                    req.put(reqEntry.getKey(), val);
                } else {
                    // The location rule applies only when the argument's value is not itself a
                    // macro key. A missing %LAT% or %LONG% macro yields the text "null" in that
                    // position.
                    if (reqEntry.getKey().equals("location")) {
                        String loc = macros.get("%LAT%") + "," + macros.get("%LONG%");
                        req.put(reqEntry.getKey(), loc);
                    } else
                        req.put(reqEntry.getKey(), reqEntry.getValue());
                }
            }

            // If adCallUri is null, put removes the key, so "adUri" is absent.
            req.put("adUri", adCallUri);
        }

        return req;
    }

    /**
     * Rewrites argument values in place, so a later toQueryString sees the substituted values.
     * Replacing a value for an existing key during entrySet iteration is not a structural change,
     * so the loop does not fail. Unlike toRequestJson, there is no location handling.
     */
    public void applyMacros() {
        if (requestArgs != null && requestArgs.size() > 0) {
            // template substitution
            Map<String, Object> macros = MacroRegistry.getInstance().values;
            for (Map.Entry<String, String> reqEntry : requestArgs.entrySet()) {
                if (macros.containsKey(reqEntry.getValue())) {
                    String val = (String) macros.get(reqEntry.getValue());
                    requestArgs.put(reqEntry.getKey(), val);
                }
            }
        }
    }

    /**
     * Requires requestArgs to be non-null. Pairs are appended directly after adCallUri, and i
     * marks the last entry so it gets no trailing "&". Example: "u?" with {a:"1",b:"2"} gives
     * "u?a=1&b=2", with pair order following HashMap iteration.
     */
    public String toQueryString() {
        StringBuilder builder = new StringBuilder();
        builder.append(adCallUri);
        int i = 0;
        for (Map.Entry<String, String> arg : requestArgs.entrySet()) {
            if (i != requestArgs.size() - 1) {
                builder.append(arg.getKey() + "=" + arg.getValue() + "&");
            } else {
                builder.append(arg.getKey() + "=" + arg.getValue());
            }
            i++;
        }
        return builder.toString();
    }
}
