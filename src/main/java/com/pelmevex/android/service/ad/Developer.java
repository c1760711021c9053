/*
 * Plain holder for the developer block of a manifest; it reads and writes the id, name and code
 * keys, all three required on read.
 */
package com.pelmevex.android.service.ad;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Developer implements Serializable {	
	
	private String id;
	private String name;
	private String code;
	
	public String getCode() {
		return code;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Exposes the JSON id field under the site id name.
	 */
	public String getSiteId() {
		return id;
	}
	
	public void readJson(JSONObject jo) throws JSONException
	{
		this.id = jo.getString("id");
		this.name = jo.getString("name");
		this.code = jo.getString("code");
	}
	
	public void fillJson(JSONObject jo) throws JSONException
	{
		jo.put("id", id);
		jo.put("name", name);
		jo.put("code", code);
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
