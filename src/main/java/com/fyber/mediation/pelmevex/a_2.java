package com.fyber.mediation.pelmevex;

import android.app.Activity;
import android.content.Context;

import com.fyber.mediation.annotations.AdapterDefinition;
import com.fyber.mediation.d_2;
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
 * by g().
 */
@AdapterDefinition(
        name = "Pelmevex",
        version = "1.8.0-r7",
        sdkFeatures = {"banners", "blended"},
        apiVersion = 5
)
public class a_2 extends d_2 implements AdEventsListener {

    public static final String a = a_2.class.getSimpleName();

    // Request parameter keys mapped to PelmeVex config keys with text values
    public static final Map<String,String> b = new HashMap<String,String>() {{
       put("SPPelmevexFacebookAppId", "facebookAppId");
       put("SPPelmevexUID", "uid");
       put("SPPelmevexRewardText", "rewardText");
       put("SPPelmevexRewardIconURL", "rewardIcon");
       put("SPPelmevexOptInButtonText", "optinbuttonText");
       put("SPPelmevexEnticeText", "enticeText");
       put("SPPelmevexRescueTitle", "rescueTitle");
       put("SPPelmevexRescueText", "rescueText");
       put("SPPelmevexOptInMessageEnabled", "useMBbutton");
    }};

    // Request parameter keys mapped to PelmeVex YES/NO permission flags
    public static final Map<String,String> c = new HashMap<String,String>(){{
       put("SPPelmevexGeoEnabled", "allowGeo");
       put("SPPelmevexCalendarEnabled", "allowCalendar");
       put("SPPelmevexCameraEnabled", "allowCamera");
    }};

    private com.fyber.mediation.pelmevex.rv.a_2 e;
    private Map<String, Object> f;
    private HashMap<String, String> d;

    @Override
    public com.fyber.ads.videos.b.a_2 c() {
        return g();
    }

    @Override
    public boolean a(final Activity activity, Map<String, Object> requestParams) {
        // Must be stored before a(activity) runs, because the config builder reads the parameters
        // from f.
        this.f = requestParams;
        com.fyber.utils.a_2.c(a, "Starting PelmeVex mediation adapter...");

        com.fyber.mediation.pelmevex.a.a_2.a().a(this);
        final String appId = a(requestParams, "SPPelmevexAppId", String.class);
        final String baseUrl = a(requestParams, "SPPelmevexBaseURL", String.class);
        final String rescueZone = a(requestParams, "SPPelmevexRescueZone", String.class);
        boolean started = true;

        // All three keys are required. Only the first missing key is logged, and the SDK is then
        // neither configured nor started.
        if(c_2.a(appId)) {
            com.fyber.utils.a_2.d(a, "'tPelmeVexAppId' is empty. Adapter won't start");
            started = false;
        }else if (c_2.a(baseUrl)) {
            com.fyber.utils.a_2.d(a, "'tPelmeVexBaseUrl' is empty. Adapter won't start");
            started = false;
        }else if (c_2.a(rescueZone)) {
            com.fyber.utils.a_2.d(a, "'tPelmeVexRescueZone' is empty. Adapter won't start");
            started = false;

        }else {
            // The SDK is bound first, so the advertising id lookup can keep the device's
            // ad-tracking setting in it.
            PelmeVexInitializer.getInstance().bind(activity);

            // Builds the config map before the video adapter exists, because that adapter later
            // passes h() to every load. getAdvertisingIdInfo throws IllegalStateException when
            // called on the main thread, and the UID then stays unset.
            a(activity);
            e = new com.fyber.mediation.pelmevex.rv.a_2(this, requestParams);

            // The SDK start is posted to the UI thread. The started flag below reflects only the
            // parameter checks, and the actual start is reported later through onStarted(String).
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    PelmeVexInitializer.getInstance().start(activity, baseUrl, appId, a_2.this);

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

    public com.fyber.mediation.pelmevex.rv.a_2 g() {
        return e;
    }

    @Override
    public com.fyber.ads.interstitials.c.a_2<a_2> d() {
        return null;
    }

    @Override
    public com.fyber.ads.a.b.a_2<a_2> e() {
        return null;
    }

    @Override
    public void onAdClosed(String string) {
        g().onAdClosed(string);

    }

    @Override
    public void onAdLoaded(String string) {
        g().onAdLoaded(string);

    }

    @Override
    public void onAdRewarded(String string) {
        g().onAdRewarded(string);

    }

    @Override
    public void onAdShown(String string) {
        g().onAdShown(string);

    }

    @Override
    public void onAdClicked(String string) {
        g().onAdClicked(string);

    }

    @Override
    public void onAdFailed(String string) {
        g().onAdFailed(string);

    }

    // Start callback from the SDK. It marks the video adapter as ready, so video requests are
    // accepted only after this call.
    @Override
    public void onStarted(String string) {
        g().onStarted(string);
        com.fyber.utils.a_2.c(a, "PelmeVex SDK started.");
    }

    // Turns the request parameters in f into the config map d. Text values are copied only when
    // c_2.b accepts them, so a rejected value leaves its key absent.
    private void a(Context context) {
        d = new HashMap<String, String>();

        for (Map.Entry<String, String> entry : b.entrySet()) {

            String value = a(f, entry.getKey(), String.class);
            if ( c_2.b(value)) {
                d.put(entry.getValue(), value);
            }
        }

        // The text loop may already have copied this key as raw text. Putting it after the loop
        // makes the boolean form win, and it defaults to "false" when absent.
        boolean optIn = a(f, "SPPelmevexOptInMessageEnabled", Boolean.valueOf(false),
                Boolean.class);

        d.put(b.get("SPPelmevexOptInMessageEnabled"), optIn ? "true" : "false");

        for (Map.Entry<String, String> entry : c.entrySet()) {
            // Permission flags default to true, so an absent key yields "YES".
            boolean enabled = a(f, entry.getKey(), Boolean.valueOf(true), Boolean.class);
            d.put(entry.getValue(), enabled ? "YES" : "NO");
        }

        // Without a configured UID the advertising id is used instead
        if (!d.containsKey(b.get("SPPelmevexUID"))) {

                // Any failure leaves the UID key absent instead of empty, and the adapter still
                // starts.
                AdvertisingIdClient.Info adInfo;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    d.put(b.get("SPPelmevexUID"), adInfo.getId());
                    PelmeVexService.setAdTrackingLimited(adInfo.isLimitAdTrackingEnabled());
                } catch (IOException e) {
                    com.fyber.utils.a_2.a(a, "Connection to Google Play Services failed:");
                    e.printStackTrace();
                } catch (IllegalStateException ex) {
                    com.fyber.utils.a_2.a(a, "Method was called on the main thread:");
                    ex.printStackTrace();
                } catch (GooglePlayServicesRepairableException ex) {
                    com.fyber.utils.a_2.a(a, "Google Play Services are not available at this moment. UID hasn't been set up.");
                    ex.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException ex) {
                    com.fyber.utils.a_2.a(a, "Google Play Services are not available on this device. UID hasn't been set up.");
                    ex.printStackTrace();
                }
        }
    }



    // Returns null until a(Activity, Map) has passed its parameter checks.
    public HashMap<String, String> h() {
        return d;
    }

}
