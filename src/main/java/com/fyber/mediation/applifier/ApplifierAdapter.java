/*
 * Bridges the UnityAds SDK into the mediation framework. startAdapter checks the configuration and
 * builds an interstitial format, plus a video format when a rewarded zone is configured. It then
 * registers mediation metadata and initializes the SDK with this object as its only listener. Each
 * SDK callback is fanned out to the formats collected in listeners, so every format receives every
 * event, whatever its placement id.
 */
package com.fyber.mediation.applifier;

import android.app.Activity;
import android.os.Build;

import com.fyber.SdkInfo;
import com.fyber.ads.banner.mediation.BannerAd;
import com.fyber.ads.interstitials.mediation.InterstitialAd;
import com.fyber.ads.videos.mediation.VideoAd;
import com.fyber.mediation.BaseAdapter;
import com.fyber.mediation.annotations.AdapterDefinition;
import com.fyber.mediation.applifier.interstitial.UnityAdsInterstitialAd;
import com.fyber.mediation.applifier.video.UnityAdsVideoAd;
import com.fyber.utils.Logger;
import com.fyber.utils.StringUtils;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MediationMetaData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * UnityAds (former Applifier) mediation adapter.
 */
@AdapterDefinition(apiVersion = 5, name = "Applifier", version = "2.1.1-r1", sdkFeatures = {
        "banners", "blended"
})
public class ApplifierAdapter extends BaseAdapter implements IUnityAdsListener {
    private static final String TAG = ApplifierAdapter.class.getSimpleName();


    @Override
    public VideoAd getVideoAd() {
        return getVideoFormat();
    }

    @Override
    public InterstitialAd getInterstitialAd() {
        return getInterstitialFormat();
    }

    // Built in startAdapter with the interstitial first and the video format only when a zone id
    // is set, so it holds one or two entries.
    private List<IUnityAdsListener> listeners;
    private UnityAdsVideoAd videoAd;
    private UnityAdsInterstitialAd interstitialAd;

    @Override
    public boolean startAdapter(Activity activity, Map<String, Object> settings) {

        Logger.debug(TAG, "Starting UnityAds (former Applifier) adapter - SDK version " + UnityAds.getVersion());

        // Returning here, before anything is created, leaves listeners and both formats null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Logger.error(TAG, "UnityAds requires Android 4.1.x (API 16) or higher.\n" +
                    "The mediation adapter will not be started");
            return false;
        }

        String gameId = getConfigValue(settings, "game.id.key", String.class);
        String zoneId = getConfigValue(settings, "zone.id.rewarded.video", String.class);
        Boolean enableTestAds = getConfigValue(settings, "debug.mode", false, Boolean.class);

        // Checked before the pattern match below, which would throw on a null gameId.
        if (StringUtils.isNullOrEmpty(gameId)) {
            Logger.error(TAG, "Game key is missing. Adapter won't start.");
            return false;
        }

        // The game id must be a positive decimal integer without a leading zero: "12345" passes,
        // while "0123" and "12a" fail.
        if (!gameId.matches("[1-9][0-9]*")) {
            Logger.error(TAG, "Game key value is not valid. Adapter won't start.");
            return false;
        }

        this.listeners = new ArrayList<IUnityAdsListener>(2);
        this.interstitialAd = new UnityAdsInterstitialAd(this, settings);
        this.listeners.add(interstitialAd);

        // Without a zone id videoAd stays null, so getVideoAd and getVideoFormat return null.
        if(StringUtils.isNotEmpty(zoneId)){
            this.videoAd = new UnityAdsVideoAd(this);
            this.videoAd.setZoneId(zoneId);
            this.listeners.add(videoAd);
        }else{
            Logger.error(TAG, "Zone id for rewarded video is empty. Rewarded video format will be unavailable for UnityAds");

        }

        // Identifies the mediation layer and its SDK version to UnityAds, and is committed before
        // initialize is called.
        MediationMetaData fyberMediationMetaData = new MediationMetaData(activity);
        fyberMediationMetaData.setName("Fyber");
        fyberMediationMetaData.setVersion(SdkInfo.VERSION);
        fyberMediationMetaData.commit();

        // Defaults to false when the settings have no "debug.mode" entry.
        UnityAds.setDebugMode(enableTestAds);

        //Init
        UnityAds.initialize(activity, gameId, this);

        // True only means initialization was requested; ad availability arrives later through
        // onUnityAdsReady.
        return true;
    }

    @Override
    public String getName() {
        return "Applifier";
    }

    @Override
    public String getVersion() {
        return "2.1.1-r1";
    }

    public UnityAdsVideoAd getVideoFormat() {
        return videoAd;
    }

    public UnityAdsInterstitialAd getInterstitialFormat() {
        return interstitialAd;
    }

    @Override
    public BannerAd<ApplifierAdapter> getBannerAd() {
        return null;
    }

    @Override
    public void onUnityAdsReady(String placementId) {
        // Forwards to each registered format in insertion order, interstitial first; the other
        // callbacks below follow the same pattern.
        for (IUnityAdsListener listener : listeners) {
            listener.onUnityAdsReady(placementId);
        }
    }

    @Override
    public void onUnityAdsStart(String placementId) {
        for (IUnityAdsListener listener : listeners) {
            listener.onUnityAdsStart(placementId);
        }
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState state) {
        for (IUnityAdsListener listener : listeners) {
            listener.onUnityAdsFinish(placementId, state);
        }
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
        for (IUnityAdsListener listener : listeners) {
            listener.onUnityAdsError(unityAdsError, message);
        }
    }
}
