// Stand-in for the ad SDK's adapter base under its obfuscated name: maps a(Activity, Map), a()..f() and the static a(...) config reads onto MediationAdapter.
package com.fyber.mediation;

import android.app.Activity;

import com.fyber.ads.banners.mediation.BannerMediationAdapter;
import com.fyber.ads.interstitials.mediation.InterstitialMediationAdapter;
import com.fyber.ads.videos.mediation.RewardedVideoMediationAdapter;

import java.util.Map;

public abstract class d_2 extends MediationAdapter {
    /** start */
    public abstract boolean a(Activity activity, Map<String, Object> configs);

    /** name */
    public abstract String a();

    /** version */
    public abstract String b();

    /** rewarded video */
    public abstract RewardedVideoMediationAdapter<? extends MediationAdapter> c();

    /** interstitial */
    public abstract com.fyber.ads.interstitials.c.a_2<? extends MediationAdapter> d();

    /** banner */
    public abstract com.fyber.ads.a.b.a_2<? extends MediationAdapter> e();

    /** user id */
    public String f() {
        return getUserId();
    }

    public static <T> T a(Map<String, Object> configs, String key, Class<T> type) {
        return getConfiguration(configs, key, type);
    }

    public static <T> T a(Map<String, Object> configs, String key, T defaultValue, Class<T> type) {
        return getConfiguration(configs, key, defaultValue, type);
    }

    @Override
    public boolean startAdapter(Activity activity, Map<String, Object> configs) {
        return a(activity, configs);
    }

    @Override
    public String getName() {
        return a();
    }

    @Override
    public String getVersion() {
        return b();
    }

    @Override
    public RewardedVideoMediationAdapter<? extends MediationAdapter> getRewardedVideo() {
        return c();
    }

    @Override
    public InterstitialMediationAdapter<? extends MediationAdapter> getInterstitial() {
        return d();
    }

    @Override
    public BannerMediationAdapter<? extends MediationAdapter> getBannerAdapter() {
        return e();
    }
}
