/*
 * Parses a VAST ad source. After the AdSource base fields, it reads the ad call URI, the argument
 * and header maps, and the additional params entry matching the device type from
 * PelmeVexService.getDeviceType(). fillJson writes back the URI, arguments and headers but not the
 * device params or the input stream, so a JSON round trip drops both. The input stream is held
 * only through its setter and getter.
 */
package com.pelmevex.android.service.ad;

import com.pelmevex.android.service.PelmeVexService;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VAST ad source with its ad call settings and per-device additional ad call params.
 */
public class VastAd extends AdSource {
    private String adCallUri;
    private Map<String, String> requestArgs;
    private Map<String, String> headers;
    /**
     * Null until readJson sees "additional_ad_call_params". After that it has at most one key, the
     * current device type.
     */
    private Map<String, AdCallParams> additionalParams;
    private InputStream inputStream = null;

    public VastAd() {
        super("vast");
    }

    public void setAdCallUri(String adCallUri) {
        this.adCallUri = adCallUri;
    }

    public String getAdCallUri() {
        return adCallUri;
    }

    /**
     * The getters return the live maps, which stay null when the matching key was never read.
     */
    public Map<String, String> getRequestArgs() {
        return requestArgs;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, AdCallParams> getAdditionalParams() {
        return additionalParams;
    }

    public void setInputStream(InputStream stream) {
        this.inputStream = stream;
    }

    public InputStream getInputStream() {
        return this.inputStream;
    }

    @Override
    public void readJson(JSONObject jdoc) throws JSONException {
        super.readJson(jdoc);

        // Each absent key leaves the value from any earlier read in place, except
        // additionalParams, which is rebuilt when its key is present.
        if (jdoc.has("ad_call_uri")) {
            adCallUri = jdoc.getString("ad_call_uri");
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

        String device = PelmeVexService.getDeviceType();
        if (jdoc.has("additional_ad_call_params")) {

            // Only the entry whose "device" matches this device is kept, keyed by that device.
            additionalParams = new HashMap<String, AdCallParams>();

            // getJSONArray throws if the value is not an array, and getJSONObject throws for an
            // element that is not an object.
            JSONArray ad_call_params_array = jdoc.getJSONArray("additional_ad_call_params");

            for (int x = 0; x < ad_call_params_array.length(); x++) {
                JSONObject params_device_object = ad_call_params_array.getJSONObject(x);
                // Elements without a "device" field are skipped entirely.
                if (params_device_object.has("device")) {
                    AdCallParams params = new AdCallParams();
                    String params_device = params_device_object.getString("device");

                    // A null device type never matches, because equals(null) is false. Example:
                    // device "tablet" with [{device:"phone",w:"1"},{device:"tablet",w:"300"}]
                    // stores only "tablet" mapped to params holding w=300.
                    if (params_device.equals(device)) {
                        JSONArray jnames = params_device_object.names();
                        if (jnames != null)
                            for (int i = 0; i < jnames.length(); i++) {
                                String name = jnames.getString(i);

                                String value = params_device_object.getString(name);
                                // The "device" field itself is excluded, so params holds only the
                                // extra settings.
                                if (!name.equals("device")) {
                                    params.put(name, value);
                                }
                            }

                        // A later matching element replaces an earlier one under the same key, so
                        // the last match wins.
                        additionalParams.put(params_device, params);
                    }
                }
            }

        }

    }

    @Override
    public void fillJson(JSONObject jdoc) throws JSONException {
        super.fillJson(jdoc);

        if (adCallUri != null) {
            jdoc.put("ad_call_uri", adCallUri);
        }

        // Empty argument or header maps write no key at all, matching how a missing key reads
        // back.
        if (requestArgs != null && requestArgs.size() > 0) {
            JSONObject jrequestArgs = new JSONObject();
            for (Map.Entry<String, String> reqEntry : requestArgs.entrySet()) {
                jrequestArgs.put(reqEntry.getKey(), reqEntry.getValue());
            }

            jdoc.put("ad_call_request_args", jrequestArgs);
        }

        if (headers != null && headers.size() > 0) {
            JSONObject jheaders = new JSONObject();
            for (Map.Entry<String, String> reqEntry : headers.entrySet()) {
                jheaders.put(reqEntry.getKey(), reqEntry.getValue());
            }

            jdoc.put("ad_call_headers", jheaders);
        }
    }
}
