/*
 * Singleton that turns an ad_source JSON object into the matching AdSource subclass. It picks the
 * subclass by the source_type string and lets that subclass read the rest of the object.
 */
package com.pelmevex.android.service.ad;

import com.pelmevex.android.service.ads.DebugLog;

import org.json.JSONObject;

public class AdSourceFactory
{
	private static final AdSourceFactory instance = new AdSourceFactory();
	
	public final static AdSourceFactory getInstance()
	{
		return instance;
	}
	
	private AdSourceFactory()
	{}
	
	public AdSource parseSource(JSONObject sourceJson)
	{
		
		try{
			// Returns null after logging in three cases: source_type is missing, it names no known
			// type, or the chosen subclass fails to read its keys. Callers must handle null.
			String sourceType = sourceJson.getString("source_type");
			AdSource adSource = null;
			
			if("doubleclick".equals(sourceType)) {
				DoubleClickAdSource doubleClickAdSource = new DoubleClickAdSource();
				adSource = doubleClickAdSource;
				doubleClickAdSource.readJson(sourceJson);
			} else if("vast".equals(sourceType)) {
				VastAd vastAd = new VastAd();
				adSource = vastAd;
				vastAd.readJson(sourceJson);
			} else if("mapped".equals(sourceType)) {
				MappedAd mappedAd = new MappedAd();
				adSource = mappedAd;
				mappedAd.readJson(sourceJson);
			} else {
				DebugLog.manifestInfo("warning unknown ad_source type... returning null " + sourceJson);
			}
			
			return adSource;
			
		} catch(Exception e) {
			DebugLog.manifestError("problem encountered attempting to parse ad_source json " + sourceJson, e);
		}
		
		return null;
		
	}
	
	
}
