/*
 * Holds the SDK's process state in a single instance reached through static accessors. Most
 * accessors read instance or context, so both must be set (PelmeVexInitializer.bind does this)
 * before those calls. The constructor reads the guid, which is kept per install, draws a fresh
 * session and transaction id for each instance, and takes the last passive location if there is
 * one. Ads are kept by zone name, and a later registration replaces an earlier one for the same
 * zone. reportError stores a text that sendEvent puts into the message extra of every later event.
 */
package com.pelmevex.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.pelmevex.android.ad.AbstractAd;
import com.pelmevex.android.ad.AdBroadcaster;
import com.pelmevex.android.service.ad.DeviceInfo;
import com.pelmevex.android.service.ads.DebugLog;
import com.pelmevex.android.service.ads.ManifestLoader;
import com.pelmevex.android.service.geo.GeoLookup;
import com.pelmevex.android.service.support.api.AdLoader;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's process state: the app context, the identity, device, location and privacy values,
 * the request parameters and the ad registered per zone. Created when the SDK is bound to the app.
 */
public class PelmeVexService {
    public static Context context;
    public static PelmeVexService instance;

    /**
     * Concurrent map, so registerAd and getAd may be called from different threads;
     * ConcurrentHashMap rejects null keys, so an ad whose zone name is null throws.
     */
    private final Map<String, AbstractAd> ads = new ConcurrentHashMap<String, AbstractAd>();
    private final Map<String, String> requestParams = new HashMap<String, String>();
    private Map<String, String> targeting = new HashMap<String, String>();
    /**
     * New for each instance, so every bind starts a new session; getSession and getSessionId both
     * return this value.
     */
    private final String session = UUID.randomUUID().toString();
    private final String transactionId = UUID.randomUUID().toString();
    private final String guid;
    private String appId = "";
    private String uid;
    private String clientIp = "";
    private String error;
    private boolean coppa;
    private boolean limitAdTracking;
    private boolean deviceLocation;
    private double latitude;
    private double longitude;
    private GeoLookup geoLookup;

    public PelmeVexService(Context context) {
        // the guid stays the same for the install
        SharedPreferences prefs = context.getSharedPreferences("pelmevex", 0);
        // The guid is created once and committed synchronously, so the getString below finds it,
        // and later instances reuse the same value.
        if (!prefs.contains("guid")) {
            prefs.edit().putString("guid", UUID.randomUUID().toString()).commit();
        }
        guid = prefs.getString("guid", "");
        // Any exception here, such as a SecurityException for a missing location permission,
        // leaves latitude and longitude at 0 and deviceLocation false.
        try {
            Location l = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                    .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            // With no known location, deviceLocation also stays false.
            if (l != null) {
                latitude = l.getLatitude();
                longitude = l.getLongitude();
                deviceLocation = true;
            }
        } catch (Exception e) {
            DebugLog.serviceInfo("no device location: " + e);
        }
    }

    /** Logs the error; its text goes with the next event the service sends. */
    public void reportError(int code, String message) {
        // For example, reportError(404, "not found") stores "404 not found".
        error = code + " " + message;
        DebugLog.serviceInfo("error " + error);
    }

    /**
     * Writes into the caller's Bundle, which must not be null; with no error stored, message
     * equals the action, for example "device-initialized".
     */
    public void sendEvent(String action, Bundle extras) {
        extras.putString("message", error != null ? error : action);
        AdBroadcaster.getInstance().sendBroadcast(context, action, extras);
    }

    public static void registerAd(AbstractAd ad) {
        // One ad per zone name; registering another ad for the same zone replaces the first.
        instance.ads.put(ad.getZoneName(), ad);
    }

    public static AbstractAd getAd(String zoneName) {
        return instance.ads.get(zoneName);
    }

    /**
     * Turns null into "" so that getters that pass values through it never return null.
     */
    private static String text(String s) {
        return s == null ? "" : s;
    }

    public static String getAppId() { return instance.appId; }
    public static void setAppId(String appId) { instance.appId = text(appId); }
    public static String getUid() { return instance.uid; }
    public static void setUid(String uid) { instance.uid = uid; }
    public static String getGuid() { return instance.guid; }
    public static String getTransactionId() { return instance.transactionId; }
    public static String getSession() { return instance.session; }
    public static String getSessionId() { return instance.session; }

    /** Attribution files are keyed by the package they attribute. */
    public static String getTrigger() { return context.getPackageName(); }
    /**
     * Returns the same value as getTrigger.
     */
    public static String getPackageId() { return context.getPackageName(); }
    public static String getScreen() { return getDeviceResolution(); }

    public static String getDeviceId() {
        // A null ANDROID_ID becomes "".
        return text(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public static String getAppName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * A null versionName and a package that cannot be found both give "".
     */
    public static String getAppVersion() {
        try {
            return text(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Reads the http.agent system property, or "" if it is unset.
     */
    public static String getUserAgent() { return text(System.getProperty("http.agent")); }
    /**
     * Builds a new DeviceInfo on every call, for the carrier here and for the connection type
     * below.
     */
    public static String getCarrier() { return text(new DeviceInfo(context).getCarrier()); }
    public static String getConnectionType() { return text(new DeviceInfo(context).getConnectionType()); }

    public static String getDeviceOrientation() {
        // Any orientation other than landscape, including undefined, is reported as "portrait".
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? "landscape" : "portrait";
    }

    public static String getDeviceResolution() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width comes first in the current orientation, for example "1080x1920" in portrait.
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    /** The device key of a VAST source's additional_ad_call_params. */
    public static String getDeviceType() {
        // Only the size bits count: LARGE and XLARGE give "tablet", while SMALL, NORMAL and
        // UNDEFINED give "phone".
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
    }

    /** The first IPv4 address of this device's own interfaces. */
    public static String getIpAddress() {
        try {
            // Returns the first non-loopback IPv4 address in interface order and skips IPv6; if
            // there is none, or an exception occurs, the result is "".
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!a.isLoopbackAddress() && a instanceof Inet4Address) {
                        return a.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.serviceInfo("no ip address: " + e);
        }
        return "";
    }

    /** The address the manifest server saw, from its geo headers. */
    public static String getExternalIp() { return instance.clientIp; }
    /**
     * Returns the same value as getExternalIp; setClientIp stores null as "".
     */
    public static String getClientIp() { return instance.clientIp; }
    public static void setClientIp(String ip) { instance.clientIp = text(ip); }

    public static boolean isAdTrackingLimited() { return instance.limitAdTracking; }
    /**
     * Reads the same flag as isAdTrackingLimited.
     */
    public static boolean isDoNotTrack() { return instance.limitAdTracking; }
    public static void setAdTrackingLimited(boolean limited) { instance.limitAdTracking = limited; }
    public static boolean isCoppa() { return instance.coppa; }
    public static void setCoppa(boolean coppa) { instance.coppa = coppa; }

    /**
     * Stays at 0.0 when the constructor found no location and nothing has been set since.
     */
    public static double getLatitude() { return instance.latitude; }
    public static double getLongitude() { return instance.longitude; }
    public static void setLatitude(double latitude) { instance.latitude = latitude; }
    public static void setLongitude(double longitude) { instance.longitude = longitude; }
    /**
     * True only when the constructor found a location; setLatitude and setLongitude leave it
     * unchanged.
     */
    public static boolean hasDeviceLocation() { return instance.deviceLocation; }
    public static GeoLookup getGeoLookup() { return instance.geoLookup; }
    public static void setGeoLookup(GeoLookup geoLookup) { instance.geoLookup = geoLookup; }

    /** The targeting key/values, the base of the DFP arguments. */
    public static Map<String, String> getBaseParams() { return instance.targeting; }

    public static void setTargeting(Map<String, String> targeting) {
        // Stores the caller's map reference as it is, so later changes to that map show up in
        // getBaseParams.
        instance.targeting = targeting;
    }

    public static Map<String, String> getAdditionalParams() {
        // Builds a new map on each call, for example {lang=en}.
        Map<String, String> lang = new HashMap<String, String>();
        lang.put("lang", Locale.getDefault().getLanguage());
        return lang;
    }

    /** "feat": the features the app allows its ads (allowGeo, allowCalendar, allowCamera). */
    public static Map<String, String> getFeatParams() {
        StringBuilder feat = new StringBuilder();
        for (String f : new String[] {"Geo", "Calendar", "Camera"}) {
            // Only the exact value "YES" counts, and features are checked in the order Geo,
            // Calendar, Camera; allowGeo=YES with allowCamera=YES gives feat "geo,camera", and
            // none gives "".
            if ("YES".equals(instance.requestParams.get("allow" + f))) {
                feat.append(feat.length() > 0 ? "," : "").append(f.toLowerCase(Locale.US));
            }
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("feat", feat.toString());
        return params;
    }

    /** The app's ad parameters (reward and opt-in texts, permissions, uid) of the latest load. */
    public static Map<String, String> getRequestParams() { return instance.requestParams; }

    /**
     * Returns ManifestLoader's current instance; this class does not store it.
     */
    public static AdLoader getAdLoader() { return ManifestLoader.currentInstance(); }
}
