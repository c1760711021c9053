/*
 * Collects device, network, locale and service-wide identity values and writes them into a JSON
 * object for a session request. Build values come straight from android.os.Build. Identity,
 * tracking, location and public IP come from static PelmeVexService state. The network, screen,
 * carrier and package values need the Context given to the constructor.
 */
package com.pelmevex.android.service.ad;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.geo.GeoLookup;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo extends Object
{
	/**
	 * May be null; the context-based getters then return null, and putOpt leaves their keys out of
	 * the JSON.
	 */
	final Context context;

	public DeviceInfo(Context context) {
		this.context = context;
	}

	public String getSdkVersion() {
		return "" + android.os.Build.VERSION.SDK_INT;
	}

	public String getOsRelease() {
		return android.os.Build.VERSION.RELEASE;
	}

	public String getModel() {
		return android.os.Build.MODEL;
	}

	public String getOsName() {
		return "Android";
	}
	
	public String getManufacturer(){
		return android.os.Build.MANUFACTURER;
	}
	public String getUid(){
		return PelmeVexService.getUid();
	}

	public int getTrk(){
		// Reports 0 when ad tracking is limited and 1 otherwise.
		return  PelmeVexService.isAdTrackingLimited()?0:1;
	}
	
	public  String getLanguage2() {
		return Locale.getDefault().getLanguage();
	}

	public String getConnectionType() {
		if(context == null) return null;
		String network;

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		NetworkInfo activeNetwork = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (activeNetwork == null)
			network = "None";
		else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
			network = "WiFi";
		else
			network = "Mobile " + tm.getNetworkType();

		return network;
	}

	public String getScreenSize() {
		if(context == null) return null;
		// Masks off the size bits of screenLayout; a layout matching none of the four listed sizes
		// reports unknown.
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		String size;
		switch(screenSize) {
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			size = "xlarge";
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			size = "large";
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			size = "normal";
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			size = "small";
			break;
			
		default:
			size = "unknown";
		}
		return size;
	}
	public String getScreenDpi(){
	    return context==null?null:""+ context.getResources().getDisplayMetrics().densityDpi;
		
	}
	public String getCarrier(){
	    return context==null?null:((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
		
	}
	public String getPublicIp() {
		String ip = null;
		if(PelmeVexService.class!=null){
			// Stays null until the service has a geo lookup, in which case no public_ip_address
			// key is written.
			GeoLookup geoIp = PelmeVexService.getGeoLookup();
			if(geoIp!=null){
				ip= geoIp.clientIp;
			}
		}
		return ip;
	}

	public String getPackageName() {
		return context==null?null:context.getPackageName();
	}

	public void fillJson(JSONObject jo) throws JSONException {
		
		jo.putOpt("public_ip_address", getPublicIp());
		jo.putOpt("package_name", getPackageName());
		jo.putOpt("system_API", getSdkVersion());
		jo.putOpt("system_name", getOsName());
		jo.putOpt("system_version", getOsRelease());
		jo.putOpt("model", getModel());
		jo.putOpt("UID", getUid());
		jo.putOpt("trk",getTrk());
		jo.putOpt("screen_size", getScreenSize());
		jo.putOpt("screen_DPI",getScreenDpi());
		jo.putOpt("carrier",getCarrier());
		jo.putOpt("connection_type", getConnectionType());
		jo.putOpt("language", getLanguage2());
		jo.putOpt("manufacturer",getManufacturer());
		// After Manifest.readJson has read a true COPPA flag, both coordinates are 0.0.
		jo.putOpt("latitude",PelmeVexService.getLatitude());
		jo.putOpt("longitude",PelmeVexService.getLongitude());
	}

	public JSONObject toJsonObject() throws JSONException {
		JSONObject j = new JSONObject();
		fillJson(j);
		return j;
	}


}
