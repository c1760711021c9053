/*
 * Builds the session request body: session id, client version, sdk string and application id. The
 * device details, taken from a DeviceInfo built on the same Context, are nested under device_info.
 */
package com.pelmevex.android.service.ad;

import android.content.Context;

import com.pelmevex.android.service.ads.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionInfo
{
	final DeviceInfo deviceInfo;
	String session, applicationId;
	
	public SessionInfo(Context context) {
		deviceInfo = new DeviceInfo(context);
	}
	
	public String getSession() {
		return session;
	}
	
	public void setSession(String session) {
		this.session = session;
	}
	
	public String getApplicationId(){
		return applicationId;
	}
	public void setApplicationId(String appId){
		this.applicationId =appId;
	}

	public String getSdkBuild(){ return "021";}
	
	public String getVersion()
	{
		return "1.8.0";
	}
	
	public String toString()
	{
		// Stays empty when the JSON cannot be built.
		String out = "";
		try {
			out = toJsonObject().toString();
		}
		catch(JSONException e) {}
		
		return out;
	}
	
	public void fillJson(JSONObject jo) throws JSONException
	{
		jo.putOpt("session", this.getSession());
		jo.putOpt("version", getVersion());
		jo.putOpt("sdk", getVersion() +"." +getSdkBuild());
		jo.putOpt("application_id", getApplicationId());
		jo.putOpt("device_info", deviceInfo.toJsonObject());
	}
	
	public JSONObject toJsonObject() throws JSONException
	{
		JSONObject j = new JSONObject();
		fillJson(j);
		// Every build of the JSON is logged, including each toString call.
		DebugLog.manifestInfo("" + j);
		return j;
	}
}
