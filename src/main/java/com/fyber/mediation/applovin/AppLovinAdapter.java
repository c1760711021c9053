/*
 * Reads the AppLovin SDK key from the app's manifest meta-data and, when c_2.b accepts it,
 * initializes the AppLovin SDK and builds one interstitial and one rewarded-video object bound to
 * this adapter. a(Activity, Map) must run first: it stores the request parameters that
 * isVerboseLogging reads, and until it succeeds getInterstitial, getRewardedVideoAdapter, d() and
 * c() all return null. e() always returns null, and a() and b() return the same name and version
 * as the annotation.
 */
package com.fyber.mediation.applovin;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.fyber.mediation.annotations.AdapterDefinition;
import com.fyber.mediation.applovin.interstitial.AppLovinInterstitial;
import com.fyber.mediation.applovin.rv.AppLovinIncentivizedAdapter;
import com.fyber.mediation.d_2;
import com.fyber.utils.c_2;

import java.util.Map;

@AdapterDefinition(
        /* The name of the network */
        name = "AppLovin",
        /* The version of the adapter */
        version = "7.3.1-r1",
        /* The version of the adapter API */
        apiVersion = 5,
        /* The list of features implemented by your adapter */
        sdkFeatures = { "banners", "blended" } )
public class AppLovinAdapter extends d_2 {

    /** Constant for interacting with LogCat */
    private final static String logTag = AppLovinAdapter.class.getSimpleName();

    // Set only by a successful a(Activity, Map) and never cleared afterwards; null before that or
    // after a rejected key.
    private AppLovinInterstitial interstitial;
    private AppLovinIncentivizedAdapter rewardedVideo;

    // Parameters from the most recent a(Activity, Map) call; isVerboseLogging reads from this map,
    // so it is null until that call.
    private Map<String, Object> requestParams;


    public AppLovinAdapter() {
        super();
    }

    @Override
    public com.fyber.ads.interstitials.c.a_2 d() {
        return getInterstitial();
    }

    @Override
    public com.fyber.ads.videos.mediation.RewardedVideoMediationAdapter c() {
        return getRewardedVideoAdapter();
    }

    @Override
    public com.fyber.ads.a.b.a_2<AppLovinAdapter> e() {
        return null;
    }

    @Override
    public boolean a(final Activity context, final Map<String, Object> requestParams) {

        this.requestParams = requestParams;

        com.fyber.utils.a_2.c(logTag, "Starting AppLovin adapter...");

        String sdkKey = getSdkKey(context);

        boolean isVerboseLogging = isVerboseLogging();

        boolean started = false;
        // The adapter only starts when c_2.b accepts the key read from the manifest meta-data;
        // otherwise no interstitial or rewarded video is created and both getters keep returning null.
        if (c_2.b(sdkKey)) {

            // The verbose flag goes into the settings before getInstance, so the instance built
            // from them carries it.
            AppLovinSdkSettings settings = new AppLovinSdkSettings();
            settings.setVerboseLogging( isVerboseLogging );

            AppLovinSdk.initializeSdk(context);
            AppLovinSdk sdk = AppLovinSdk.getInstance(settings, context);

            // The interstitial gets the configured SDK instance, so its loads and dialogs use
            // these settings.
            this.interstitial = new AppLovinInterstitial(this, context, sdk);
            // The rewarded video is the incentivized adapter, which receives f() rather
            // than the SDK instance built above.
            this.rewardedVideo = new AppLovinIncentivizedAdapter(this, context, f());
            started = true;

        } else {
            com.fyber.utils.a_2.d(logTag, "SDK key value is not set in the AndroidManifest file of your application. Adapter won't start");
        }

        // False when the key is rejected, and a later call may retry with new parameters.
        return started;
    }

    @Override
    public String a() {
        return "AppLovin";
    }

    @Override
    public String b() {
        // Kept equal to the version in the annotation above.
        return "7.3.1-r1";
    }

    public AppLovinIncentivizedAdapter getRewardedVideoAdapter() {
        return rewardedVideo;
    }

    private boolean isVerboseLogging() {
        // Passes the key "verbose.logging", default false and Boolean.class to the inherited a,
        // using the map stored by a(Activity, Map).
        return a(this.requestParams, "verbose.logging", false, Boolean.class);
    }

    // Returns null only when the package manager cannot find this app's own package; a missing
    // bundle becomes an empty one, so getSdkKey then simply finds no key.
    private Bundle getMetaData(Activity activity) {
        ApplicationInfo ai = null;
        try {
            ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (ai.metaData == null) {
            ai.metaData = new Bundle();
        }
        return ai.metaData;
    }

    // A non-string manifest value is converted with toString, so a numeric value becomes its text;
    // the result is null when there is no meta-data or no "applovin.sdk.key" entry.
    private String getSdkKey(Activity activity) {
        String sdkKey = null;
        Bundle metaData = getMetaData(activity);
        Object sdkKeyObject = null;
        if (null != metaData) {
            sdkKeyObject = metaData.get("applovin.sdk.key");
        }
        if ( null != sdkKeyObject ) {
            sdkKey = sdkKeyObject.toString();
        }
        return sdkKey;
    }

    public AppLovinInterstitial getInterstitial() {
        return interstitial;
    }
}
