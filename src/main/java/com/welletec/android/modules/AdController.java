/*
 * Declares the ad operations a host calls: lifecycle and device-change hooks, requesting and
 * showing rewarded videos and interstitials, a currency request, an offer wall, and an
 * interstitial readiness check.
 */
package com.welletec.android.modules;

public interface AdController {

    public void onInit();
    public void onOrientationChanged(int orientation);
    public void onVolumeChanged(int volume);
    public void showRewardedVideo(String placement, String user);
    public void requestRewardedVideoWithCurrency(String user);
    public void requestRewardedVideo();
    public void requestInterstitial();
    public void showInterstitial(String placement);
    public void showOfferWall(String placement);
    public boolean isInterstitialReady();
}
