package com.fyber.mediation.applifier.video;

import android.app.Activity;
import android.content.Context;

import com.fyber.ads.videos.mediation.VideoAd;
import com.fyber.ads.videos.mediation.VideoResult;
import com.fyber.mediation.applifier.ApplifierAdapter;
import com.fyber.utils.Logger;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

/**
 * Rewarded video over one Unity Ads placement (the zone id). Every SDK event reaches it, so it
 * acts only on its own placement.
 */
public class UnityAdsVideoAd extends VideoAd<ApplifierAdapter> implements IUnityAdsListener {

    private static final String TAG = UnityAdsVideoAd.class.getSimpleName();
    /**
     * Must be set before loadVideo, and the show uses the same id.
     */
    private String zoneId;
    private boolean playing;

    public UnityAdsVideoAd(ApplifierAdapter adapter) {
        super(adapter);
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    @Override
    public void loadVideo(Context context) {
        // Readiness is answered at once, without waiting for onUnityAdsReady.
        notifyResult(UnityAds.isReady(zoneId) ? VideoResult.Success : VideoResult.NoVideoAvailable);
    }

    @Override
    public void showVideo(Activity activity) {
        Logger.debug(TAG, "showVideo()");
        // Set before the show call so that an error raised during the show is reported by this
        // video.
        playing = true;
        UnityAds.show(activity, zoneId);
    }

    @Override
    public void onUnityAdsReady(String placementId) {
        if (placementId.equals(zoneId)) {
            Logger.debug(TAG, "Video ready for placement " + placementId);
        }
    }

    @Override
    public void onUnityAdsStart(String placementId) {
        if (placementId.equals(zoneId)) {
            notifyStarted();
        }
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState state) {
        if (!placementId.equals(zoneId)) {
            return;
        }
        // Cleared so that a later unplaced error is not reported as this video's failure.
        playing = false;
        if (state == UnityAds.FinishState.ERROR) {
            // An error reports neither completion nor close.
            notifyVideoError();
            return;
        }
        // Only a video watched to the end is completed; a skipped one is just closed.
        if (state == UnityAds.FinishState.COMPLETED) {
            notifyCompleted();
        }
        notifyClosed();
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
        // Errors name no placement; only the format that is showing reports them.
        if (playing) {
            // Cleared first, so a run of errors reports only one failure.
            playing = false;
            Logger.error(TAG, unityAdsError + ": " + message);
            notifyVideoError();
        }
    }
}
