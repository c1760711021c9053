/*
 * Exposes only an interstitial adapter, created once in the constructor and bound to this
 * instance, so getInterstitial returns the same object on every call. start uses neither the
 * activity nor the server info, the version comes from Settings.MEDIATION_VERSION, and the
 * rewarded video and banner getters return null.
 */
package com.fyber.mediation.fyber;

import android.app.Activity;

import com.fyber.Settings;
import com.fyber.ads.interstitials.internal.FyberInterstitialAdapter;
import com.fyber.ads.interstitials.mediation.InterstitialMediationAdapter;
import com.fyber.mediation.MediationAdapter;

import java.util.Map;

/**
 * Mediation adapter for the Fyber network itself. It only provides interstitials.
 */
public final class FyberAdapter extends MediationAdapter {

    /**
     * Assigned only in the constructor and never replaced afterwards.
     */
    private FyberInterstitialAdapter interstitial;

    public FyberAdapter() {
        interstitial = new FyberInterstitialAdapter(this);
    }

    @Override
    public final InterstitialMediationAdapter getInterstitial() {
        return this.interstitial;
    }

    @Override
    public final boolean start(Activity activity, Map<String, Object> server_info) {
        // nothing to initialize, starting always succeeds
        return true;
    }

    @Override
    public final String getName() {
        return "Fyber";
    }

    @Override
    public final String getVersion() {
        return Settings.MEDIATION_VERSION;
    }

    @Override
    public final com.fyber.ads.videos.mediation.RewardedVideoMediationAdapter<FyberAdapter> getRewardedVideo() {
        return null;
    }

    @Override
    public final com.fyber.ads.banners.mediation.BannerMediationAdapter<FyberAdapter> getBannerAdapter() {
        return null;
    }

}
