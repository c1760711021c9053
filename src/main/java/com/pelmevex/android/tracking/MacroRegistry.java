/*
 * Keeps one lazily built, process-wide table that maps macro tokens such as %OS% to strings about
 * the device, app, session and location, for substitution into tracker URLs and headers.
 * getInstance fills the table once through populate, so most entries reflect the moment of first
 * access. populateGeo is re-run on every getValue and replaceMacros call, and getValue also draws
 * a fresh %RAND% each time. putAdState stores ads per zone under %ADSTATE% for the request code
 * that resolves ad-specific macros. The token arrays define which macros each consumer
 * substitutes.
 */
package com.pelmevex.android.tracking;

import android.os.Build;

import com.pelmevex.android.ad.AbstractAd;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.geo.GeoLookup;
import com.pelmevex.android.service.ads.DebugLog;
import com.pelmevex.android.service.support.api.AdLoader;
import com.pelmevex.android.service.support.util.DeviceUtils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Holds the values that tracking macros are replaced with.
 */
public class MacroRegistry
{
    /**
     * Tokens scanned by replaceMacros; unlike trackerMacros it includes %RAND% and ad-specific
     * tokens such as %ZONE%, %CRID% and %ORDID%.
     */
    public final static String[] macros = new String[]
    { "%SESSION_ID%", "%PACKAGE_ID%", "%APP_NAME%", "%APP_VERSION%", "%APP_DOMAIN%", "%PROPERTY%", "%APP_ID%",
            "%ZONE%", "%CRID%", "%ORDID%", "%LINE_ITEM_ID%", "%WORKFLOW%", "%LANG%", "%IP%", "%INTERNAL_IP%", "%EXTERNAL_IP%",
            "%DEVICE_ID%", "%ANDROID_DEVICE_ID%", "%IOS_DEVICE_ID%", "%WINDOWS_DEVICE_ID%", "%TRACK_FLAG%", "%LAT%", "%LONG%", "%CONN_TYPE%",
            "%CARRIER%", "%OS%", "%OS_VERSION%", "%MANU%", "%MODEL%", "%SDK_VERSION%", "%SDK_BUILD_VERSION%", "%USER_AGENT%", "%SCREEN_WIDTH%", "%SCREEN_HEIGHT%",
            "%CONTENT_PAGE_URL%", "%Continent.Name%", "%Continent.IsoCode%", "%Continent.GeoNameId%", "%Country.Name%", "%Country.IsoCode%", "%Country.GeoNameId%",
            "%City.Name%", "%City.GeoNameId%", "%StateProvince.Name%", "%StateProvince.IsoCode%", "%StateProvince.GeoNameId%", "%Location.Longitude%",
            "%Location.Latitude%", "%Location.MetroCode%", "%Location.TimeZone%", "%RAND%", "%DFP_ARGS%", "%TIME_STAMP%", "%TIME_ZONE%", "%MBCOPPA%", "%DEVICE_ORI%" , "%DEVICE_RES%" ,"%PLATFORM%" };

    /**
     * Tokens substituted into tracker URLs when trackers are loaded. %RAND%, %EVENT_NAME%, %VALUE%
     * and the ad-specific tokens are absent, so they survive until a request is sent.
     */
    public final static String[] trackerMacros = new String[]
    { "%SESSION_ID%", "%PACKAGE_ID%", "%APP_NAME%", "%APP_VERSION%", "%APP_DOMAIN%", "%PROPERTY%", "%APP_ID%", "%DEVICE_ID%", "%ANDROID_DEVICE_ID%",
            "%IOS_DEVICE_ID%", "%WINDOWS_DEVICE_ID%", "%TRACK_FLAG%", "%CONN_TYPE%", "%CARRIER%", "%OS%", "%OS_VERSION%", "%MANU%", "%MODEL%",
            "%SDK_VERSION%", "%SDK_BUILD_VERSION%", "%USER_AGENT%", "%LANG%",

            "%LAT%", "%LONG%", "%IP%", "%INTERNAL_IP%", "%EXTERNAL_IP%", "%SCREEN_WIDTH%", "%SCREEN_HEIGHT%", "%CONTENT_PAGE_URL%", "%TRACKER_TYPE%",

            "%Continent.Name%", "%Continent.IsoCode%", "%Continent.GeoNameId%", "%Country.Name%", "%Country.IsoCode%", "%Country.GeoNameId%", "%City.Name%", "%City.GeoNameId%",
            "%StateProvince.Name%", "%StateProvince.IsoCode%", "%StateProvince.GeoNameId%",

            "%Location.Longitude%", "%Location.Latitude%", "%Location.MetroCode%", "%Location.TimeZone%", "%DFP_ARGS%", "%TIME_STAMP%", "%TIME_ZONE%", "%MBCOPPA%", "%DEVICE_ORI%" , "%DEVICE_RES%" , "%PLATFORM%" };

    public final static String[] dfpMacros = new String[]
    { "%ZONE%", "%CRID%", "%ORDID%", "%LINE_ITEM_ID%", "%ADVERTISER_ID%", "%VIDEO_DURATION%", "%DFP_URL%" };
    /**
     * Ad-specific tokens that the request code blanks out when no stored ad matches the ad being
     * tracked.
     */
    public final static String[] dfpMacroKeys = new String[]
    { "%LINE_ITEM_ID%", "%ADVERTISER_ID%", "%ORDID%", "%CRID%", "%ZONE%", "%VIDEO_DURATION%", "%DFP_URL%" };
    /**
     * Shared singleton, created by getInstance.
     */
    public static MacroRegistry instance = null;
    /**
     * Token-to-value table. It is a Hashtable, so put throws NullPointerException on a null value
     * and every stored value must be non-null. Values are mostly strings, except %ADSTATE%, which
     * holds a map of ads keyed by zone name.
     */
    public Map<String, Object> values = new Hashtable<String, Object>();

    /**
     * Synchronized so that concurrent first callers cannot build two instances.
     */
    public static synchronized MacroRegistry getInstance()
    {
        if (instance == null)
        {
            instance = new MacroRegistry();
            // populate runs only here, so the values it reads, such as %TIME_STAMP% and
            // %CONN_TYPE%, stay as they were at first access.
            instance.populate();
        }

        return instance;
    }

    public void populate()
    {
        values.put("%SESSION_ID%", PelmeVexService.getSessionId());
        values.put("%MANU%", Build.MANUFACTURER);
        values.put("%CARRIER%", PelmeVexService.getCarrier());
        values.put("%MODEL%", Build.MODEL);
        values.put("%OS_VERSION%", Build.VERSION.RELEASE);
        values.put("%SDK_VERSION%", "1.8.0");
        values.put("%SDK_BUILD_VERSION%", "021");
        values.put("%LANG%", Locale.getDefault().getLanguage());
        values.put("%CONN_TYPE%", PelmeVexService.getConnectionType());
        values.put("%APP_ID%", PelmeVexService.getAppId());
        values.put("%PACKAGE_ID%", PelmeVexService.getPackageId());
        values.put("%DEVICE_ID%", PelmeVexService.getDeviceId());
        values.put("%ANDROID_DEVICE_ID%", PelmeVexService.getDeviceId());
        values.put("%IOS_DEVICE_ID%", "");
        values.put("%WINDOWS_DEVICE_ID%", "");
        // Inverted flag: "0" when do-not-track is on, "1" otherwise.
        values.put("%TRACK_FLAG%", PelmeVexService.isDoNotTrack() ? "0" : "1");
        values.put("%USER_AGENT%", PelmeVexService.getUserAgent());
        values.put("%OS%", "Android");
        values.put("%APP_NAME%", PelmeVexService.getAppName());
        values.put("%APP_VERSION%", PelmeVexService.getAppVersion());
        values.put("%APP_DOMAIN%", "sdk.example");
        values.put("%TIME_STAMP%", DeviceUtils.getCurrentDate());
        values.put("%DEVICE_ORI%", PelmeVexService.getDeviceOrientation());
        values.put("%DEVICE_RES%",  PelmeVexService.getDeviceResolution());
        AdLoader loader = PelmeVexService.getAdLoader();
        // %PROPERTY% is set only when an ad loader with a named developer exists; otherwise the
        // key is absent and getValue returns null for it.
        if (loader != null && loader.getRequest().getDeveloper() != null && loader.getRequest().getDeveloper().getName() != null)
        {
            values.put("%PROPERTY%", loader.getRequest().getDeveloper().getName());
        }
        values.put("%LAT%", String.valueOf(PelmeVexService.getLatitude()));
        values.put("%LONG%", String.valueOf(PelmeVexService.getLongitude()));
        values.put("%CONTENT_PAGE_URL%", "http://www.sdk.example");
        values.put("%IP%", PelmeVexService.getIpAddress());
        values.put("%INTERNAL_IP%", PelmeVexService.getIpAddress());
        String externalIp = PelmeVexService.getExternalIp();
        // A null or empty external address falls back to the device address, so %EXTERNAL_IP% then
        // matches %IP%.
        if (externalIp != null && !externalIp.isEmpty())
        {
            values.put("%EXTERNAL_IP%", externalIp);
        }
        else
        {
            values.put("%EXTERNAL_IP%", PelmeVexService.getIpAddress());
        }
        // resolution is given as "<width>x<height>"
        String[] data = PelmeVexService.getDeviceResolution().split("x");

        // A result such as "1080x1920" gives width "1080" and height "1920"; a string without an
        // "x" leaves both keys unset.
        if (data.length > 1)
        {
            values.put("%SCREEN_WIDTH%", data[0]);
            values.put("%SCREEN_HEIGHT%", data[1]);
        }
        values.put("%PLATFORM%" , "Mobile" ) ;
        // Geo values are filled last and are refreshed again on later lookups.
        populateGeo();
    }

    /**
     * Copies the current geo lookup into the table. With no lookup yet, nothing changes and any
     * earlier geo values remain. %TIME_ZONE% mirrors the location time zone.
     */
    public void populateGeo()
    {
        GeoLookup lu = PelmeVexService.getGeoLookup();
        if (lu != null)
        {
            values.put("%Continent.Name%", lu.continent.name);
            values.put("%Continent.IsoCode%", lu.continent.isoCode);
            values.put("%Continent.GeoNameId%", lu.continent.geoNameId);
            values.put("%Country.Name%", lu.country.name);
            values.put("%Country.IsoCode%", lu.country.isoCode);
            values.put("%Country.GeoNameId%", lu.country.geoNameId);
            values.put("%City.Name%", lu.city.name);
            values.put("%City.GeoNameId%", lu.city.geoNameId);
            values.put("%StateProvince.Name%", lu.stateProvince.name);
            values.put("%StateProvince.IsoCode%", lu.stateProvince.isoCode);
            values.put("%StateProvince.GeoNameId%", lu.stateProvince.geoNameId);
            values.put("%Location.Longitude%", lu.location.longitude);
            values.put("%Location.Latitude%", lu.location.latitude);
            values.put("%Location.MetroCode%", lu.location.metroCode);
            values.put("%Location.TimeZone%", lu.location.timeZone);
            values.put("%TIME_ZONE%", lu.location.timeZone);
        }
    }

    /**
     * Keeps one ad per zone name in the %ADSTATE% map, creating the map on first use; a second ad
     * with the same zone name replaces the first. The request code looks ads up here by the zone
     * name of the ad being tracked.
     */
    public void putAdState(AbstractAd ad)
    {
        if(!values.containsKey("%ADSTATE%"))
        {
            HashMap<String, AbstractAd> map = new HashMap<String, AbstractAd>();
            map.put(ad.getZoneName(), ad);
            values.put("%ADSTATE%", map);
        }
        else
        {
            HashMap<String, AbstractAd> map = (HashMap<String, AbstractAd>)values.get("%ADSTATE%");
            map.put(ad.getZoneName(), ad);
            values.put("%ADSTATE%", map);
        }
    }
    /**
     * Refreshes geo data and %RAND% before the lookup, so two calls for %RAND% give different
     * numbers. Returns null for a token with no entry.
     */
    public String getValue(String key)
    {
        populateGeo();
        values.put("%RAND%", randomNumber());
        return (String) values.get(key);
    }

    /**
     * Returns the url unchanged when it contains no token from macros.
     */
    public String replaceMacros(String url)
    {
        populateGeo();
        for (int i = 0; i < macros.length; i++)
        {
            String key = macros[i];

            if (url.indexOf(key) >= 0)
            {
                DebugLog.trackerInfo("macro =" + key + "=" + getValue(key));
                // An unset value becomes empty.
                url = url.replace(key, Objects.toString(getValue(key), ""));
                break;
            }
        }
        return url;
    }

    /**
     * Math.random() lies in [0, 1), so the result ranges from 0 up to just below Long.MAX_VALUE;
     * for example, 0.5 gives roughly 4.6 × 10^18.
     */
    public static String randomNumber()
    {
        return String.valueOf((long) (Long.MAX_VALUE * Math.random()));
    }

}
