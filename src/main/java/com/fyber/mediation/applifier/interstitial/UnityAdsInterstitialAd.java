/*
 * Adapts Unity Ads to the interstitial mediation flow. loadAd chooses the placement and reports
 * success, no ads or failure at once from UnityAds.isReady. show starts playback, and the listener
 * callbacks then report shown, hidden or a show failure. The showing flag ties show to the error
 * callback, which names no placement.
 */
package com.fyber.mediation.applifier.interstitial;

import android.app.Activity;
import android.content.Context;

import com.fyber.ads.interstitials.mediation.InterstitialAd;
import com.fyber.mediation.applifier.ApplifierAdapter;
import com.fyber.utils.Logger;
import com.fyber.utils.StringUtils;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.Map;

/**
 * Interstitials over a Unity Ads placement: the "tpn_placement_id" of the request's context data,
 * else the configured "zone.id.interstitial". Every SDK event reaches it, so it acts only on that
 * placement.
 */
public class UnityAdsInterstitialAd extends InterstitialAd<ApplifierAdapter> implements IUnityAdsListener {

    private static final String TAG = UnityAdsInterstitialAd.class.getSimpleName();
    private final String configuredPlacementId;
    private String placementId;
    private boolean showing;

    public UnityAdsInterstitialAd(ApplifierAdapter adapter, Map<String, Object> settings) {
        super(adapter);
        // Null or empty when the settings lack the key; loadAd then fails unless the context data
        // names a placement.
        configuredPlacementId = ApplifierAdapter.getConfigValue(settings, "zone.id.interstitial", String.class);
    }

    @Override
    protected void loadAd(Context context) {
        // Chosen again on every load, so later events are matched against the placement of the
        // latest load.
        placementId = (String) getContextData().get("tpn_placement_id");
        if (StringUtils.isNullOrEmpty(placementId)) {
            placementId = configuredPlacementId;
        }
        if (StringUtils.isNullOrEmpty(placementId)) {
            Logger.error(TAG, "no_placement_id");
            notifyLoadFailure("no_placement_id");
        } else if (UnityAds.isReady(placementId)) {
            notifyLoadSuccess();
        } else {
            notifyNoAdsAvailable();
        }
    }

    @Override
    protected void show(Activity activity) {
        // Set before the call so that an error raised during show is still reported.
        showing = true;
        UnityAds.show(activity, placementId);
    }

    @Override
    public void onUnityAdsReady(String placementId) {
        // When no load has run yet, this.placementId is null and equals returns false, so every
        // event is ignored.
        if (placementId.equals(this.placementId)) {
            Logger.debug(TAG, "Interstitial ready for placement " + placementId);
        }
    }

    @Override
    public void onUnityAdsStart(String placementId) {
        if (placementId.equals(this.placementId)) {
            notifyShown();
        }
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState state) {
        if (!placementId.equals(this.placementId)) {
            return;
        }
        // Cleared so that a later error without a placement is not reported against a show that
        // has finished.
        showing = false;
        // SKIPPED and COMPLETED both end the interstitial normally as hidden.
        if (state == UnityAds.FinishState.ERROR) {
            notifyShowFailure("Unity Ads finished with " + state);
        } else {
            notifyHidden();
        }
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
        // Errors name no placement; only the format that is showing reports them.
        if (showing) {
            showing = false;
            Logger.error(TAG, unityAdsError + ": " + message);
            notifyShowFailure(message);
        }
    }
}
