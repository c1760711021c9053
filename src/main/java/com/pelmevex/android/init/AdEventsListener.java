package com.pelmevex.android.init;

/**
 * Receives the SDK's events. Each ad event carries its zone (the broadcast's adunit).
 */
public interface AdEventsListener {
    /** ad-did-close: the ad view closed. */
    void onAdClosed(String zone);

    /** ad-did-load: the zone's ad is ready to show. */
    void onAdLoaded(String zone);

    /** ad-did-reward: the ad granted its reward. */
    void onAdRewarded(String zone);

    /** ad-did-show: the ad view shows the ad. */
    void onAdShown(String zone);

    /** ad-did-click: the user followed a link of the ad. */
    void onAdClicked(String zone);

    /** ad-did-fail: no ad could be loaded (or shown) for the zone. */
    void onAdFailed(String zone);

    /** device-initialized: the SDK started; the message is its start error, else "device-initialized". */
    void onStarted(String message);
}
