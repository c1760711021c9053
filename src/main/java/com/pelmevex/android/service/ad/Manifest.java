/*
 * Parses and re-serialises the ad manifest: session data, ttl and version, the primary ad source,
 * an optional mediation source and per-zone additional sources, the developer, templates,
 * creatives, assets and per-zone ad variables. readJson replaces each collection with a new
 * concurrent map, so a reader holding an old map keeps seeing the previous content. readJson also
 * pushes the COPPA flag and its effects into static PelmeVexService state and the MacroRegistry.
 * Creatives and assets are linked by ids made by toAssetPath, and parseDate and formatDate share
 * one date format under a lock.
 */
package com.pelmevex.android.service.ad;

import android.annotation.SuppressLint;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.ads.DebugLog;
import com.pelmevex.android.tracking.MacroRegistry;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Manifest implements Serializable
{
	/**
	 * Five minutes and one hour, in milliseconds.
	 */
	public static long cacheShortMillis = 300000;
	public static long cacheLongMillis = 3600000;
	/**
	 * JSON key under which readJson looks for the COPPA flag.
	 */
	public static String coppaKey = "mbcd";
	@SuppressLint("SimpleDateFormat")
    static private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");	
	
	String sessionId;
	String applicationId = null;
	String version;
	Calendar date;
	long ttl;
	AdSource adSource;
	MediationAd mediationSource;
	Developer developer;
	
	
	ConcurrentMap<String, Asset> assetsById = new ConcurrentHashMap<String, Asset>();
	
	ConcurrentMap<Long, Creative> creativesById = new ConcurrentHashMap<Long, Creative>();
	ConcurrentMap<Long, AdTemplate> templatesById = new ConcurrentHashMap<Long, AdTemplate>();

	ConcurrentMap<String, List<AdSource>> additionalAdSources = new ConcurrentHashMap<String, List<AdSource>>();

	/**
	 * Never returns null. When s is null or does not match yyyy-MM-dd HH:mm, the result is the
	 * current time plus one day in UTC; otherwise it is the parsed instant.
	 */
	public static Calendar parseDate(String s) {
		GregorianCalendar expireTime = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		expireTime.add(Calendar.DAY_OF_YEAR, 1);
		if (s != null) {
			synchronized (dateFormat) {
				try {
					expireTime.setTime(dateFormat.parse(s));
				} catch (ParseException e) {
				}
			}
		}
		
		return expireTime;
	}
	
	public static String formatDate(Calendar c) {
		synchronized (dateFormat) {
			return dateFormat.format(c.getTime());
		}
	}	

	public void setApplicationId(String appId) {
		this.applicationId=appId;
	}
	
	public String getApplicationId() {
		return applicationId;
	}
	
	public Asset getAssetById(String id) {
		return assetsById.get(id);
	}
	
	public Creative getCreativeById(Long creativeId) {
		return creativesById.get(creativeId);
	}
	

	
	public AdTemplate getTemplateById(Long templateId) {
		// Recreates the map if it is null, so the lookup never fails on a missing map.
		if(templatesById==null) {
			templatesById = new ConcurrentHashMap<Long, AdTemplate>();
		}
		return templatesById.get(templateId);
	}
	
	public AdSource getAdSource() {
		return adSource;
	}

	public long getTtl() {
		return ttl;
	}
	
	public Developer getDeveloper() {
		return developer;
	}
	
	public MediationAd getMediationSource() {
		return mediationSource;
	}
	
	// ad variables
	private ConcurrentMap<String, List<ProductVariables>> adVariables = new ConcurrentHashMap<String, List<ProductVariables>>();

	public ConcurrentMap<String, List<ProductVariables>> getAdVariables() {
		return adVariables;
	}

	public void setAdVariables(ConcurrentMap<String, List<ProductVariables>> adVariables) {
		this.adVariables = adVariables;
	}
	
	public void readJson(JSONObject jo) throws JSONException
	{

		if (jo.has("session"))
			sessionId=jo.getString("session");
		
		// date, ttl and version are required; a missing one throws before anything else is
		// changed.
		date = parseDate(jo.getString("date"));
		ttl = jo.getLong("ttl");
		DebugLog.manifestInfo("TTL" + Long.toString(ttl));
		version = jo.getString("version");
		
		// The flag resets to false on every read, so a manifest without the key clears a COPPA
		// setting left by an earlier one.
		PelmeVexService.setCoppa(false);
		if(jo.has(coppaKey)){
			PelmeVexService.setCoppa(jo.getBoolean(coppaKey));
		}
		// Under COPPA the shared location and uid are overwritten with fixed zero values, which
		// DeviceInfo then reports in later requests.
		if(PelmeVexService.isCoppa()){
			PelmeVexService.setLatitude(0.0);
			PelmeVexService.setLongitude(0.0);
			PelmeVexService.setUid("00000000-0000-0000-0000-000000000000");
			
		}
		// %MBCOPPA% becomes the text true or false.
		MacroRegistry.getInstance().values.put("%MBCOPPA%",  Boolean.toString(PelmeVexService.isCoppa()));		
		setAdVariables(new ConcurrentHashMap<String, List<ProductVariables>>());
		
		if (jo.has("Ad_Variables")) {
			JSONArray jsonZones = jo.getJSONArray("Ad_Variables");
			ArrayList<ProductVariables> prodVariables;
			for (int i = 0; i < jsonZones.length(); i++) {
				JSONObject jZone = jsonZones.getJSONObject(i);
				String zone_id = jZone.getString("Zone");
				JSONArray jsonProdVars = jZone.getJSONArray("Product_Variables");
				prodVariables = new ArrayList<ProductVariables>();
				// The list is registered before it is filled; a later zone with the same Zone id
				// replaces the earlier list.
				getAdVariables().put(zone_id, prodVariables);
				for (int k = 0; k < jsonProdVars.length(); k++)
				{
					ProductVariables productVar = new ProductVariables(jsonProdVars.getJSONObject(k));
					if (productVar != null) {
						prodVariables.add(productVar);
					}
				}
			}
		}
		// ad_source is required, but an unknown or unreadable source only leaves adSource null
		// instead of failing the read.
		JSONObject jcl = jo.getJSONObject("ad_source");
		adSource = AdSourceFactory.getInstance().parseSource(jcl);
		
		if(jo.has("mediation_source")) {
			// Read mediation source
			mediationSource = new MediationAd();
			mediationSource.readJson(jo.getJSONObject("mediation_source"));
		}

        this.additionalAdSources = new ConcurrentHashMap<String, List<AdSource>>();
        // Read additional sources
		if(jo.has("additional_ad_sources")) {
			JSONArray jsonAdditionalAdSources = jo.getJSONArray("additional_ad_sources");

			for (int i = 0; i < jsonAdditionalAdSources.length(); i++) {
				JSONObject jZone = jsonAdditionalAdSources.getJSONObject(i);
				String zone_id = jZone.getString("zone");
				JSONArray jsonAdSources = jZone.getJSONArray("sources");

				ArrayList<AdSource> adSources = new ArrayList<AdSource>();
				// Sources the factory rejects are dropped, so a zone can end up with an empty
				// list; a repeated zone id replaces the earlier list.
				additionalAdSources.put(zone_id, adSources);
				for (int j = 0; j < jsonAdSources.length(); j++) {
					AdSource adSource = AdSourceFactory.getInstance().parseSource(jsonAdSources.getJSONObject(j));
					if (adSource != null) {
						adSources.add(adSource);
					}
				}

				// Order additional sources from highest to lowest
				Collections.sort(adSources, AdSource.orderComparator);
			}
		}
		
		// developer, creatives and assets are required keys. If one is missing, a JSONException is
		// thrown partway through, after the earlier fields have already been replaced.
		JSONObject dev = jo.getJSONObject("developer");
		developer = new Developer();
		developer.readJson(dev);
		
		this.templatesById = new ConcurrentHashMap<Long, AdTemplate>();
		if(jo.has("templates"))
		{
			JSONArray jat = jo.getJSONArray("templates");
			for(int i=0; i<jat.length(); ++i) {
				AdTemplate t = new AdTemplate();
				t.readJson(jat.getJSONObject(i));
				// A later template with the same id replaces an earlier one.
				this.templatesById.put(t.getId(), t);
			}
		}
				
		this.creativesById = new ConcurrentHashMap<Long, Creative>();
		JSONArray jCreatives = jo.getJSONArray("creatives");
		for(int i=0; i<jCreatives.length(); ++i) {
			Creative creative = new Creative();
			creative.readJson(jCreatives.getJSONObject(i));
			// With duplicate creative ids, the last creative read is kept.
			creativesById.put(creative.getId(), creative);
		}		
		
		assetsById = new ConcurrentHashMap<String, Asset>();
		JSONArray jAssets = jo.getJSONArray("assets");
		for(int i=0; i<jAssets.length(); ++i) {
			Asset asset = new Asset();
			asset.readJson(jAssets.getJSONObject(i));
			// Asset ids come from the url path only, so two urls that differ only in host or query
			// collapse into one entry.
			assetsById.put(asset.getId(), asset);
		}
	}
	
	/**
	 * Writes back what readJson reads, except templates, mediation source and ad variables; an
	 * ad_source of unknown type, kept as null, is left out.
	 */
	public void fillJson(JSONObject jo) throws JSONException
	{
		// Expects readJson to have run, because date and developer are dereferenced without a null
		// check.
		jo.put("session", sessionId);
		jo.put("date", formatDate(date));
		jo.put("ttl", ttl);
		jo.put("version", version);
		if (adSource != null)
			jo.put("ad_source", adSource.toJsonObject());
		
		// Each zone becomes an object with zone and sources keys, the same shape readJson reads.
		if(this.additionalAdSources.size() > 0) {
            ArrayList<JSONObject> additionalAdsSourcesOuter = new ArrayList<JSONObject>();

			Iterator<Map.Entry<String, List<AdSource>>> it = this.additionalAdSources.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, List<AdSource>> e = it.next();

                JSONObject zoneInfo = new JSONObject();
                zoneInfo.put("zone", e.getKey());

                ArrayList<JSONObject> sources = new ArrayList<JSONObject>();
                Iterator<AdSource> it2 = e.getValue().iterator();
                while (it2.hasNext()) {
                    AdSource adSource = it2.next();
                    sources.add(adSource.toJsonObject());
                }

                zoneInfo.put("sources", new JSONArray(sources));
                additionalAdsSourcesOuter.add(zoneInfo);
            }

            jo.put("additional_ad_sources", new JSONArray(additionalAdsSourcesOuter));
        }
		
		jo.put("developer", developer.toJsonObject());
		
		ArrayList<JSONObject> jCreatives = new ArrayList<JSONObject>();
		Iterator<Creative> itc = creativesById.values().iterator(); 
		while (itc.hasNext()) {
			Creative creative =  itc.next();
			jCreatives.add(creative.toJsonObject());
		}
		jo.put("creatives", new JSONArray(jCreatives));
		
		ArrayList<JSONObject> jAssets = new ArrayList<JSONObject>();
		Iterator<Asset> it = assetsById.values().iterator(); 
		while (it.hasNext()) {
			Asset asset = it.next();
			jAssets.add(asset.toJsonObject());
		}
		jo.put("assets", new JSONArray(jAssets));
	}
	
	public JSONObject toJsonObject() throws JSONException
	{
		JSONObject j = new JSONObject();
		fillJson(j);
		return j;
	}
	
	public String toString()
	{
		String out;
		try {
			out = toJsonObject().toString();
		}
		catch(JSONException e) {
			DebugLog.manifestError("problem encountered rendering manifest to json string", e);
			out = "<unable to render json format>";
		}
		
		return out;
	}
	
	public boolean hasAsset(String id) {
		return assetsById.containsKey(id);
	}

	public static String toAssetPath(String us) throws MalformedURLException
	{
		URL u = new URL(us);
		String path = u.getPath();
		return path.replace("/", ".");
	}	
}
