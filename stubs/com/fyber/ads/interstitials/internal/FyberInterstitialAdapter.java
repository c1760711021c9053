// Stand-in for the ad SDK's own-network interstitial: answers a request from its fill state and shows the ad as seen through to its close.
package com.fyber.ads.interstitials.internal;

import android.app.Activity;
import android.content.Context;

import com.fyber.ads.interstitials.mediation.InterstitialMediationAdapter;
import com.fyber.mediation.fyber.FyberAdapter;

public class FyberInterstitialAdapter extends InterstitialMediationAdapter<FyberAdapter> {
    /** Whether the network has an interstitial to give; set by a test. */
    public static boolean fill;
    private boolean loaded;

    public FyberInterstitialAdapter(FyberAdapter adapter) {
        super(adapter);
    }

    @Override
    protected void requestAd(Context context) {
        loaded = fill;
        if (loaded) {
            setAdAvailable();
        } else {
            setAdNotAvailable();
        }
    }

    @Override
    protected void show(Activity activity) {
        if (!loaded) {
            interstitialError("No ad loaded");
            return;
        }
        loaded = false;
        interstitialShown();
        interstitialClosed();
    }
}
