/*
 * Describes one cached asset read from a manifest entry. Its id is not taken from the JSON but
 * derived from the url path, so Manifest can index assets and match them with the asset id lists
 * that creatives hold.
 */
package com.pelmevex.android.service.ad;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Asset implements Serializable {
	
	String id;
	String contentType;
	String url;
	long size;
	boolean alwaysCache;
	Calendar expirationDate;
	Calendar lastModified;
	
	public String getId() {
		return id;
	}
	
	public String getUrl() {
		return url;
	}
	
	public long getSize() {
		return size;
	}
	
	public void readJson(JSONObject jo) throws JSONException
	{
		url = jo.getString("url");
		try{
			// Uses the same path conversion that Creative applies to its asset urls, so both sides
			// produce equal ids; a malformed url fails the whole read as a JSONException.
			this.id = Manifest.toAssetPath(url);
		}
		catch(MalformedURLException e) {
			throw new JSONException("malformed url for asset " + url);
		}
		
		contentType = jo.getString("content_type");
		
		Long x = jo.getLong("size");
		this.size = (x != null) ? x.longValue() : -1;

		x = jo.getLong("always_cache");
		// Only a value of exactly 1 sets alwaysCache; any other number leaves it false.
		this.alwaysCache = ((x != null ? x.longValue() : 0) == 1);
		
		// Both dates go through Manifest.parseDate, so text it cannot parse becomes one day after
		// now.
		expirationDate =  Manifest.parseDate(jo.getString("expiration_date"));
		lastModified  = Manifest.parseDate(jo.getString("last_modified"));
	}
	
	public void fillJson(JSONObject jo) throws JSONException
	{
		jo.put("id", id);
		jo.put("url", url);
		jo.put("content_type", contentType);
		jo.put("size", size);
		jo.put("always_cache", alwaysCache ? 1 : 0);
		jo.put("expiration_date", Manifest.formatDate(expirationDate));
		jo.put("last_modified", Manifest.formatDate(lastModified));
	}
	
	public JSONObject toJsonObject() throws JSONException
	{
		JSONObject j = new JSONObject();
		fillJson(j);
		return j;
	}	
	
	public String toString()
	{
		return null;
	}	
	
}
