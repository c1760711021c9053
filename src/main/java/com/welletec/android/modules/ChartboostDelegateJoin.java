/*
 * Passes every Chartboost delegate callback on to a responder of type a_2, with the same
 * arguments, and returns its answer unchanged. The only way to build one is the static wrap
 * factory, because the constructor is private. Once release has cleared the responder, any later
 * callback dereferences null and throws a NullPointerException. So release should be called only
 * when the delegate will receive no more callbacks.
 */
package com.welletec.android.modules;

import android.support.annotation.Keep;

import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

@Keep
public class ChartboostDelegateJoin extends ChartboostDelegate {
    /**
     * The target of each callback. It is set once in the constructor and cleared only by release.
     */
    private com.chartboost.sdk.a_2 mResponder;

    @Keep
    public static ChartboostDelegateJoin wrap(com.chartboost.sdk.a_2 gameReqResponder) {
        return new ChartboostDelegateJoin(gameReqResponder);
    }

    private ChartboostDelegateJoin(com.chartboost.sdk.a_2 gameReqResponder) {
        mResponder = gameReqResponder;
    }

    /**
     * Drops the responder reference. Every overridden method uses it without a null check, so
     * release has to come last.
     */
    public void release() {
        mResponder = null;
    }

    /**
     * Each boolean should-callback returns the responder's answer as it is, so the responder alone
     * decides whether a request or display goes ahead.
     */
    @Override
    public boolean shouldRequestInterstitial(String location) {
        return mResponder.shouldRequestInterstitial(location);
    }

    @Override
    public boolean shouldDisplayInterstitial(String location) {
        return mResponder.shouldDisplayInterstitial(location);
    }

    @Override
    public void didCacheInterstitial(String location) {
        mResponder.didCacheInterstitial(location);
    }

    @Override
    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
        mResponder.didFailToLoadInterstitial(location, error);
    }

    @Override
    public void didDismissInterstitial(String location) {
        mResponder.didDismissInterstitial(location);
    }

    @Override
    public void didCloseInterstitial(String location) {
        mResponder.didCloseInterstitial(location);
    }

    @Override
    public void didClickInterstitial(String location) {
        mResponder.didClickInterstitial(location);
    }

    @Override
    public void didDisplayInterstitial(String location) {
        mResponder.didDisplayInterstitial(location);
    }

    @Override
    public boolean shouldRequestMoreApps(String location) {
        return mResponder.shouldRequestMoreApps(location);
    }

    @Override
    public void didCacheMoreApps(String location) {
        mResponder.didCacheMoreApps(location);
    }

    @Override
    public boolean shouldDisplayMoreApps(String location) {
        return mResponder.shouldDisplayMoreApps(location);
    }

    @Override
    public void didFailToLoadMoreApps(String location, CBError.CBImpressionError error) {
        mResponder.didFailToLoadMoreApps(location, error);
    }

    @Override
    public void didDismissMoreApps(String location) {
        mResponder.didDismissMoreApps(location);
    }

    @Override
    public void didCloseMoreApps(String location) {
        mResponder.didCloseMoreApps(location);
    }

    @Override
    public void didClickMoreApps(String location) {
        mResponder.didClickMoreApps(location);
    }

    @Override
    public void didDisplayMoreApps(String location) {
        mResponder.didDisplayMoreApps(location);
    }

    /**
     * Click failures carry a CBClickError, while load failures carry a CBImpressionError. Both are
     * passed through untouched.
     */
    @Override
    public void didFailToRecordClick(String location, CBError.CBClickError error) {
        mResponder.didFailToRecordClick(location, error);
    }

    @Override
    public boolean shouldDisplayRewardedVideo(String location) {
        return mResponder.shouldDisplayRewardedVideo(location);
    }

    @Override
    public void didCacheRewardedVideo(String location) {
        mResponder.didCacheRewardedVideo(location);
    }

    @Override
    public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
        mResponder.didFailToLoadRewardedVideo(location, error);
    }

    @Override
    public void didDismissRewardedVideo(String location) {
        mResponder.didDismissRewardedVideo(location);
    }

    @Override
    public void didCloseRewardedVideo(String location) {
        mResponder.didCloseRewardedVideo(location);
    }

    @Override
    public void didClickRewardedVideo(String location) {
        mResponder.didClickRewardedVideo(location);
    }

    /**
     * The reward amount reaches the responder unchanged, with no check on its range.
     */
    @Override
    public void didCompleteRewardedVideo(String location, int reward) {
        mResponder.didCompleteRewardedVideo(location, reward);
    }

    @Override
    public void didDisplayRewardedVideo(String location) {
        mResponder.didDisplayRewardedVideo(location);
    }

    @Override
    public void willDisplayVideo(String location) {
        mResponder.willDisplayVideo(location);
    }

    @Override
    public void didCacheInPlay(String location) {
        mResponder.didCacheInPlay(location);
    }

    @Override
    public void didFailToLoadInPlay(String location, CBError.CBImpressionError error) {
        mResponder.didFailToLoadInPlay(location, error);
    }

    /**
     * Initialization has no location argument and is forwarded like every other callback.
     */
    @Override
    public void didInitialize() {
        mResponder.didInitialize();
    }
}
