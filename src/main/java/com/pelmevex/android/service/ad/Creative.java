/*
 * Holds one creative from a manifest: its id, naming fields, dates and the set of asset ids it
 * uses. readJson turns each asset url into the dotted path form that Asset uses as its id, so
 * getAssets can resolve the ids through the owning Manifest. fillJson and toString write the
 * creative back out.
 */
package com.pelmevex.android.service.ad;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import com.pelmevex.android.service.ads.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Creative implements Serializable
{
	Long id;
    /**
     * Holds asset ids, not the raw urls; being a set, it drops urls that map to the same id.
     */
    HashSet<String> assetUrls = new HashSet<String>();
	String productType;
	String name;
	String sourceType;
	Calendar lastModified;
	Calendar offlineExpiration;

	public Long getId() {
		return id;
	}
	
	public Map<String, Asset> getAssets(Manifest parent)
	{
		HashMap<String, Asset> assets = new HashMap<String, Asset>();
		// An id with no matching asset in the manifest maps to null.
		for(String id : assetUrls)
            assets.put(id, parent.getAssetById(id));
		
		return assets;
	}	
	
	public void readJson(JSONObject jo) throws JSONException
	{
		this.id = jo.getLong("id");
		this.productType = jo.has("product_type") ? jo.getString("product_type") : null;
		this.name = jo.getString("name");
		this.lastModified = jo.has("last_modified") ? Manifest.parseDate(jo.getString("last_modified")) : null;
		this.offlineExpiration = Manifest.parseDate(jo.getString("offline_expiration"));
		JSONArray asset_urls = jo.getJSONArray("assets");
		
		// A creative without source_type is treated as doubleclick.
		this.sourceType = jo.has("source_type") ? jo.getString("source_type") : "doubleclick";
		
		// A fresh set replaces any earlier one, so reading twice does not merge asset lists.
		assetUrls = new HashSet<String>();
		for(int i=0; i<asset_urls.length(); ++i) {
            String url = asset_urls.getString(i);
			try {
                assetUrls.add(Manifest.toAssetPath(url));
			} catch (MalformedURLException e) {
				DebugLog.manifestInfo("malformed asset url in creative " + this.id + " url " + url);
			}
		}
	}
	
	public void fillJson(JSONObject jo) throws JSONException
	{
		jo.put("id", id);
		if(productType != null)
			jo.put("product_type", productType);
		jo.put("source_type", sourceType);
		jo.put("name", name);
		if(lastModified != null)
			jo.put("last_modified", Manifest.formatDate(lastModified));
		jo.put("offline_expiration", Manifest.formatDate(offlineExpiration));
		jo.put("assets", new JSONArray(assetUrls));
	}
	
	public JSONObject toJsonObject() throws JSONException
	{
		JSONObject j = new JSONObject();
		fillJson(j);
		return j;
	}	
	
	public String toString()
	{
		String out = "<invalid json>";
		try {
			out = toJsonObject().toString();
		}
		catch(Exception e) {}
		
		return out;
	}
}
