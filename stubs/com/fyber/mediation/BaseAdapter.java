// Stand-in for the ad SDK's other adapter base name: maps its format getters and config reads onto MediationAdapter.
package com.fyber.mediation;

import com.fyber.ads.banner.mediation.BannerAd;
import com.fyber.ads.banners.mediation.BannerMediationAdapter;
import com.fyber.ads.interstitials.mediation.InterstitialAd;
import com.fyber.ads.interstitials.mediation.InterstitialMediationAdapter;
import com.fyber.ads.videos.mediation.RewardedVideoMediationAdapter;
import com.fyber.ads.videos.mediation.VideoAd;

import java.util.Map;

public abstract class BaseAdapter extends MediationAdapter {
    public abstract VideoAd<? extends BaseAdapter> getVideoAd();

    public abstract InterstitialAd<? extends BaseAdapter> getInterstitialAd();

    public abstract BannerAd<? extends BaseAdapter> getBannerAd();

    @Override
    public RewardedVideoMediationAdapter<? extends MediationAdapter> getRewardedVideo() {
        return getVideoAd();
    }

    @Override
    public InterstitialMediationAdapter<? extends MediationAdapter> getInterstitial() {
        return getInterstitialAd();
    }

    @Override
    public BannerMediationAdapter<? extends MediationAdapter> getBannerAdapter() {
        return getBannerAd();
    }

    public static <T> T getConfigValue(Map<String, Object> configs, String key, Class<T> type) {
        return getConfiguration(configs, key, type);
    }

    public static <T> T getConfigValue(Map<String, Object> configs, String key, T defaultValue, Class<T> type) {
        return getConfiguration(configs, key, defaultValue, type);
    }
}
