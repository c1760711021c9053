/*
 * AdSource for the doubleclick type. On top of the base keys it reads an optional base URI, URI
 * properties and ad server URL. It also builds request parameter strings by passing the service's
 * base, additional and feat parameter maps to ParamEncoder. buildDfpArgs also publishes its result
 * as the %DFP_ARGS% macro, so macro expansion elsewhere sees the current string only after
 * buildDfpArgs has been called.
 */
package com.pelmevex.android.service.ad;

import com.pelmevex.android.ad.ParamEncoder;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.ads.DebugLog;
import com.pelmevex.android.tracking.MacroRegistry;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

public class DoubleClickAdSource extends AdSource implements Serializable
{
	private String baseUri;
	private String uriProperties;
	private String adServerUrl = null;

	private HashMap<String, String> uriMapping = new HashMap<String, String>();

	public DoubleClickAdSource()
	{
		super("doubleclick");
	}

	public String getBaseUri() {
		DebugLog.adSourceManagerInfo("BASE = " + baseUri);
		return this.baseUri;
	}

	public String getAdServerUrl() {
		return this.adServerUrl;
	}

	public String getUriProperties() {
		// Falls back to the literal notAvailable when the JSON had no uri_properties.
		if (uriProperties == null) {
			return "notAvailable";
		} else {
			// Every semicolon is removed and the stripped text is stored back into the field.
			// Later fillJson and buildDfpArgs calls therefore also see it without semicolons.
			uriProperties = uriProperties.replaceAll(";", "");
			DebugLog.adSourceManagerInfo("DfpAdSource uriProperties =" + uriProperties);
			return uriProperties;
		}
	}

	public String getFeat() {
		// Yields an empty string, not null, when the feat map has no feat entry.
		String featTemp = PelmeVexService.getFeatParams().get("feat");
		if (featTemp == null)
			featTemp = "";
		return featTemp;
	}

	/**
	 * Parameters go in base, additional, then feat order; the result is uriProperties (empty when
	 * unset), the encoded parameters and a closing ";".
	 */
	public String buildDfpArgs() {
		ParamEncoder params = new ParamEncoder();
		String props = uriProperties == null ? "" : uriProperties;

		params.addParams(PelmeVexService.getBaseParams());

		Map<String, String> langProps = PelmeVexService.getAdditionalParams();

		if (langProps != null)
			params.addParams(langProps, false);

		Map<String, String> featProps = PelmeVexService.getFeatParams();

		DebugLog.adSourceManagerInfo("DfpAdSource feat= " + featProps);

		if (featProps != null)
			params.addParams(featProps, false);

		DebugLog.adSourceManagerInfo("DFP " + props + params.toString() + ";");

		// The same string is stored in the shared MacroRegistry under %DFP_ARGS% and then
		// returned, so each call replaces the previous macro value.
		MacroRegistry.getInstance().values.put("%DFP_ARGS%", props+ params.toString() + ";");
		return props + params.toString() + ";";
	}

	/**
	 * Uses the same three parameter maps in the same order as buildDfpArgs, but adds no
	 * uriProperties, no trailing semicolon and no macro update.
	 */
	public String buildQueryArgs() {
		ParamEncoder params = new ParamEncoder();

		params.addParams(PelmeVexService.getBaseParams());

		Map<String, String> langProps = PelmeVexService.getAdditionalParams();

		if (langProps != null)
			params.addParams(langProps, false);

		Map<String, String> featProps = PelmeVexService.getFeatParams();

		if (featProps != null)
			params.addParams(featProps, false);

		return params.toString();
	}

	@Override
	public void readJson(JSONObject jo) throws JSONException {
		// The base class first reads source_type and the optional template and order keys. Each
		// key read here is optional and leaves its field unchanged when absent.
		super.readJson(jo);

		if (jo.has("base_uri"))
			baseUri = jo.getString("base_uri");
		if (jo.has("uri_properties"))
			uriProperties = jo.getString("uri_properties");
		
		if (jo.has("ad_server_url")){
			DebugLog.adSourceManagerInfo("DfpAdSource jadserver_url ="+jo.getString("ad_server_url"));
			adServerUrl = jo.getString("ad_server_url");
		}
	}

	@Override
	public void fillJson(JSONObject jo) throws JSONException
	{
		super.fillJson(jo);

		if (baseUri != null)
			jo.put("base_uri", baseUri);
		if (uriProperties != null)
			jo.put("uri_properties", uriProperties);
		if (adServerUrl != null){
			DebugLog.adSourceManagerInfo("dfpserver url not nil");
			jo.put("ad_server_url", adServerUrl);
		}

		// Each mapping entry becomes a key of a nested uri_mapping object; an empty mapping writes
		// no key at all.
		if (uriMapping != null && uriMapping.size() > 0) {
			JSONObject uriMappingJo = new JSONObject();
			Iterator<Entry<String, String>> it = uriMapping.entrySet().iterator();
			while (it.hasNext()) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, String> e = (Map.Entry<String, String>) it.next();
				uriMappingJo.put(e.getKey(), e.getValue());
			}
			jo.put("uri_mapping", uriMappingJo);
		}
	}

}
