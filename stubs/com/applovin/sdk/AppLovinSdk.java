// Stand-in for the AppLovin SDK: holds the network's fill state and the one interstitial loaded; each instance serves ads through its ad service.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    /** Whether the network has an ad to give; set by a test. */
    public static boolean fill;
    /** The interstitial loaded and not yet shown. */
    public static AppLovinAd loadedInterstitial;

    private final AppLovinAdService adService = new AppLovinAdService();

    public static void initializeSdk(Context context) {
        // nothing to set up: the stand-in has no server to reach
    }

    public static AppLovinSdk getInstance(AppLovinSdkSettings settings, Context context) {
        return new AppLovinSdk();
    }

    public AppLovinAdService getAdService() {
        return adService;
    }
}
