// Stand-in for the ad SDK's mediation adapter base: the host starts an adapter with its config map and takes its ad formats from the getters.
package com.fyber.mediation;

import android.app.Activity;

import com.fyber.ads.banners.mediation.BannerMediationAdapter;
import com.fyber.ads.interstitials.mediation.InterstitialMediationAdapter;
import com.fyber.ads.videos.mediation.RewardedVideoMediationAdapter;

import java.util.Map;
import java.util.UUID;

public abstract class MediationAdapter {
    private static final String USER_ID = UUID.randomUUID().toString();

    public abstract String getName();

    public abstract String getVersion();

    /** The host's start call; an adapter that overrides start(...) instead is started through it. */
    public boolean startAdapter(Activity activity, Map<String, Object> configs) {
        return start(activity, configs);
    }

    public boolean start(Activity activity, Map<String, Object> configs) {
        return false;
    }

    // The host's getters; each falls back to the getter that some adapters override under another name.
    public RewardedVideoMediationAdapter<? extends MediationAdapter> getRewardedVideo() {
        return getVideoMediationAdapter();
    }

    public InterstitialMediationAdapter<? extends MediationAdapter> getInterstitial() {
        return getInterstitialMediationAdapter();
    }

    public BannerMediationAdapter<? extends MediationAdapter> getBannerAdapter() {
        return getBannerMediationAdapter();
    }

    public RewardedVideoMediationAdapter<? extends MediationAdapter> getVideoMediationAdapter() {
        return null;
    }

    public InterstitialMediationAdapter<? extends MediationAdapter> getInterstitialMediationAdapter() {
        return null;
    }

    public BannerMediationAdapter<? extends MediationAdapter> getBannerMediationAdapter() {
        return null;
    }

    /** The SDK's user id for this install. */
    public String getUserId() {
        return USER_ID;
    }

    /** The value under key if it is a T, else null. */
    public static <T> T getConfiguration(Map<String, Object> configs, String key, Class<T> type) {
        Object value = configs.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public static <T> T getConfiguration(Map<String, Object> configs, String key, T defaultValue, Class<T> type) {
        T value = getConfiguration(configs, key, type);
        return value != null ? value : defaultValue;
    }

    public static <T> T getConfig(Map<String, Object> configs, String key, Class<T> type) {
        return getConfiguration(configs, key, type);
    }

    public static <T> T getConfig(Map<String, Object> configs, String key, T defaultValue, Class<T> type) {
        return getConfiguration(configs, key, defaultValue, type);
    }
}
