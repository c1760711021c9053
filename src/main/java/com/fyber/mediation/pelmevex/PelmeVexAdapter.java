package com.fyber.mediation.pelmevex;

import android.app.Activity;
import android.content.Context;

import com.fyber.mediation.annotations.AdapterDefinition;
import com.fyber.mediation.d_2;
import com.fyber.mediation.pelmevex.holder.PelmeVexAdapterHolder;
import com.fyber.mediation.pelmevex.rv.PelmeVexVideoAdapter;
import com.fyber.utils.c_2;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.pelmevex.android.init.AdEventsListener;
import com.pelmevex.android.init.PelmeVexInitializer;
import com.pelmevex.android.service.PelmeVexService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the PelmeVex SDK and forwards each SDK callback to the rewarded-video adapter returned
 * by getVideoAdapter().
 */
@AdapterDefinition(
        name = "Pelmevex",
        version = "1.8.0-r7",
        sdkFeatures = {"banners", "blended"},
        apiVersion = 5
)
public class PelmeVexAdapter extends d_2 implements AdEventsListener {

    public static final String TAG = PelmeVexAdapter.class.getSimpleName();

    // Request parameter keys mapped to PelmeVex config keys with text values
    public static final Map<String,String> TEXT_KEYS = new HashMap<String,String>() {{
       put("SPPelmevexFacebookAppId", "facebookAppId");
       put("SPPelmevexUID", "uid");
       put("SPPelmevexRewardText", "rewardText");
       put("SPPelmevexRewardIconURL", "rewardIcon");
       put("SPPelmevexOptInButtonText", "optinbuttonText");
       put("SPPelmevexEnticeText", "enticeText");
       put("SPPelmevexRescueTitle", "rescueTitle");
       put("SPPelmevexRescueText", "rescueText");
       // This key is also read as a boolean in buildSdkConfig, and its "true" or "false" replaces
       // any text copied here.
       put("SPPelmevexOptInMessageEnabled", "useMBbutton");
    }};

    // Request parameter keys mapped to PelmeVex YES/NO permission flags
    public static final Map<String,String> PERMISSION_KEYS = new HashMap<String,String>(){{
       // The values must stay "allow" followed by Geo, Calendar or Camera, because
       // PelmeVexService.getFeatParams builds exactly those names and counts only the value "YES".
       put("SPPelmevexGeoEnabled", "allowGeo");
       put("SPPelmevexCalendarEnabled", "allowCalendar");
       put("SPPelmevexCameraEnabled", "allowCamera");
    }};

    // Set only when all three required keys are present. The SDK start is posted after that, so
    // its callbacks find it set.
    private PelmeVexVideoAdapter videoAdapter;
    private Map<String, Object> requestParams;
    private HashMap<String, String> sdkConfig;

    @Override
    public com.fyber.ads.videos.b.a_2 c() {
        return getVideoAdapter();
    }

    @Override
    public boolean a(final Activity activity, Map<String, Object> requestParams) {
        // Must be stored before buildSdkConfig(activity) runs, because it reads the parameters
        // from requestParams.
        this.requestParams = requestParams;
        com.fyber.utils.a_2.c(TAG, "Starting PelmeVex mediation adapter...");

        // Registered before the checks, so the holder points to this adapter even when the adapter
        // does not start.
        PelmeVexAdapterHolder.getInstance().setAdapter(this);
        final String appId = a(requestParams, "SPPelmevexAppId", String.class);
        final String baseUrl = a(requestParams, "SPPelmevexBaseURL", String.class);
        final String rescueZone = a(requestParams, "SPPelmevexRescueZone", String.class);
        boolean started = true;

        // All three keys are required. Only the first missing key is logged, and the SDK is then
        // neither configured nor started.
        if(c_2.a(appId)) {
            com.fyber.utils.a_2.d(TAG, "'tPelmeVexAppId' is empty. Adapter won't start");
            started = false;
        }else if (c_2.a(baseUrl)) {
            com.fyber.utils.a_2.d(TAG, "'tPelmeVexBaseUrl' is empty. Adapter won't start");
            started = false;
        }else if (c_2.a(rescueZone)) {
            com.fyber.utils.a_2.d(TAG, "'tPelmeVexRescueZone' is empty. Adapter won't start");
            started = false;

        }else {
            // The SDK is bound first, so the advertising id lookup can keep the device's
            // ad-tracking setting in it.
            PelmeVexInitializer.getInstance().bind(activity);

            // Builds the config map before the video adapter exists, because that adapter later
            // passes getSdkConfig() to every load. getAdvertisingIdInfo throws IllegalStateException when
            // called on the main thread, and the UID then stays unset.
            buildSdkConfig(activity);
            // The video adapter takes its zone from SPPelmevexRescueZone, which the checks above
            // required.
            videoAdapter = new PelmeVexVideoAdapter(this, requestParams);

            // The SDK start is posted to the UI thread. The started flag below reflects only the
            // parameter checks, and the actual start is reported later through onStarted(String).
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // start reads the context that bind stored above, and registers this adapter
                    // as the listener for the SDK broadcasts.
                    PelmeVexInitializer.getInstance().start(activity, baseUrl, appId, PelmeVexAdapter.this);

                }
            });
        }

        return started;
    }

    @Override
    public String a() {
        return "Pelmevex";
    }

    @Override
    public String b() {
        return "1.8.0-r7";
    }

    public PelmeVexVideoAdapter getVideoAdapter() {
        return videoAdapter;
    }

    @Override
    public com.fyber.ads.interstitials.c.a_2<PelmeVexAdapter> d() {
        return null;
    }

    @Override
    public com.fyber.ads.a.b.a_2<PelmeVexAdapter> e() {
        return null;
    }

    // Each callback forwards to getVideoAdapter(). It is set before the SDK start is posted, so it
    // is never null when a broadcast arrives.
    @Override
    public void onAdClosed(String string) {
        getVideoAdapter().onAdClosed(string);

    }

    @Override
    public void onAdLoaded(String string) {
        getVideoAdapter().onAdLoaded(string);

    }

    @Override
    public void onAdRewarded(String string) {
        getVideoAdapter().onAdRewarded(string);

    }

    @Override
    public void onAdShown(String string) {
        getVideoAdapter().onAdShown(string);

    }

    @Override
    public void onAdClicked(String string) {
        getVideoAdapter().onAdClicked(string);

    }

    @Override
    public void onAdFailed(String string) {
        getVideoAdapter().onAdFailed(string);

    }

    // Start callback from the SDK. It marks the video adapter as ready, so video requests are
    // accepted only after this call.
    @Override
    public void onStarted(String string) {
        getVideoAdapter().onStarted(string);
        com.fyber.utils.a_2.c(TAG, "PelmeVex SDK started.");
    }

    // Turns the request parameters into the config map sdkConfig. Text values are copied only when
    // c_2.b accepts them, so a rejected value leaves its key absent.
    private void buildSdkConfig(Context context) {
        // A new map on each build, so keys from an earlier start do not carry over.
        sdkConfig = new HashMap<String, String>();

        for (Map.Entry<String, String> entry : TEXT_KEYS.entrySet()) {

            String value = a(requestParams, entry.getKey(), String.class);
            if ( c_2.b(value)) {
                sdkConfig.put(entry.getValue(), value);
            }
        }

        // The text loop may already have copied this key as raw text. Putting it after the loop
        // makes the boolean form win, and it defaults to "false" when absent.
        boolean optIn = a(requestParams, "SPPelmevexOptInMessageEnabled", Boolean.valueOf(false),
                Boolean.class);

        sdkConfig.put(TEXT_KEYS.get("SPPelmevexOptInMessageEnabled"), optIn ? "true" : "false");

        for (Map.Entry<String, String> entry : PERMISSION_KEYS.entrySet()) {
            // Permission flags default to true, so an absent key yields "YES".
            boolean enabled = a(requestParams, entry.getKey(), Boolean.valueOf(true), Boolean.class);
            // "YES" and "NO" are the exact strings that PelmeVexService.getFeatParams compares
            // against.
            sdkConfig.put(entry.getValue(), enabled ? "YES" : "NO");
        }

        // Without a configured UID the advertising id is used instead
        if (!sdkConfig.containsKey(TEXT_KEYS.get("SPPelmevexUID"))) {

                // Any failure leaves the UID key absent instead of empty, and the adapter still
                // starts.
                AdvertisingIdClient.Info adInfo;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // Stored under "uid", which PelmeVexApi.load also hands to
                    // PelmeVexService.setUid.
                    sdkConfig.put(TEXT_KEYS.get("SPPelmevexUID"), adInfo.getId());
                    PelmeVexService.setAdTrackingLimited(adInfo.isLimitAdTrackingEnabled());
                } catch (IOException e) {
                    com.fyber.utils.a_2.a(TAG, "Connection to Google Play Services failed:");
                    e.printStackTrace();
                } catch (IllegalStateException ex) {
                    com.fyber.utils.a_2.a(TAG, "Method was called on the main thread:");
                    ex.printStackTrace();
                } catch (GooglePlayServicesRepairableException ex) {
                    com.fyber.utils.a_2.a(TAG, "Google Play Services are not available at this moment. UID hasn't been set up.");
                    ex.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException ex) {
                    com.fyber.utils.a_2.a(TAG, "Google Play Services are not available on this device. UID hasn't been set up.");
                    ex.printStackTrace();
                }
        }
    }



    // Returns null until a(Activity, Map) has passed its parameter checks.
    public HashMap<String, String> getSdkConfig() {
        return sdkConfig;
    }

}
