// Stand-in for the Chartboost ad SDK: plain in-process ads, shown over the host activity (the last
// one started or resumed, until destroyed). A location has an ad to give only when a test puts it in
// interstitialFill or rewardedVideoFill; caching, showing, and the user's click or close of the
// showing ad (userClick, userClose) call the delegate that is set, on the main thread, as the SDK
// would.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unlike the Chartboost SDK, which fetches and renders ads from its servers, ads here are only
 * location names: fill comes from the two test-set collections, showing just records the location,
 * and nothing is drawn; the ad stays showing until userClick or userClose ends it.
 */
public class Chartboost {
    public enum CBMediation { CBMediationFyber }

    /** The ad server's side: locations that have an interstitial to give. */
    public static final Set<String> interstitialFill = ConcurrentHashMap.newKeySet();
    /** Locations that have a rewarded video to give, with the reward that watching it earns. */
    public static final Map<String, Integer> rewardedVideoFill = new ConcurrentHashMap<>();

    public static volatile String appId;
    public static volatile String customId;
    public static volatile CBMediation mediation;
    public static volatile String mediationVersion;
    public static volatile CBLogging.Level loggingLevel;
    public static volatile boolean autoCacheAds = true;

    private static final ChartboostDelegate NO_DELEGATE = new ChartboostDelegate() {};
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Set<String> cachedInterstitials = ConcurrentHashMap.newKeySet();
    private static final Set<String> cachedRewardedVideos = ConcurrentHashMap.newKeySet();
    private static volatile ChartboostDelegate delegate;
    private static volatile Activity host;
    private static String showing;
    private static boolean showingVideo;

    private Chartboost() {}

    /** Forgets the fill, the cached ads, the delegate and the host (for tests). */
    public static void reset() {
        interstitialFill.clear();
        rewardedVideoFill.clear();
        cachedInterstitials.clear();
        cachedRewardedVideos.clear();
        delegate = null;
        host = null;
        showing = null;
        autoCacheAds = true;
    }

    /**
     * The signature is ignored and didInitialize is always posted, unlike the SDK, which checks
     * the app credentials with its servers.
     */
    public static void startWithAppId(Activity activity, String id, String signature) {
        appId = id;
        host = activity;
        main.post(new Runnable() {
            @Override public void run() { delegate().didInitialize(); }
        });
    }

    public static void onCreate(Activity activity) { host = activity; }
    public static void onStart(Activity activity) { host = activity; }
    public static void onResume(Activity activity) { host = activity; }
    public static void onPause(Activity activity) {}
    public static void onStop(Activity activity) {}
    public static void onDestroy(Activity activity) { if (host == activity) host = null; }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) { delegate = chartboostDelegate; }
    public static void setAutoCacheAds(boolean autoCache) { autoCacheAds = autoCache; }
    public static void setMediation(CBMediation library, String version) { mediation = library; mediationVersion = version; }
    public static void setLoggingLevel(CBLogging.Level level) { loggingLevel = level; }
    public static void setCustomId(String id) { customId = id; }

    public static boolean hasInterstitial(String location) { return cachedInterstitials.contains(location); }
    public static boolean hasRewardedVideo(String location) { return cachedRewardedVideos.contains(location); }

    public static void cacheInterstitial(final String location) {
        main.post(new Runnable() {
            @Override public void run() { cache(location, false); }
        });
    }

    public static void cacheRewardedVideo(final String location) {
        main.post(new Runnable() {
            @Override public void run() { cache(location, true); }
        });
    }

    public static void showInterstitial(final String location) {
        main.post(new Runnable() {
            @Override public void run() { show(location, false); }
        });
    }

    public static void showRewardedVideo(final String location) {
        main.post(new Runnable() {
            @Override public void run() { show(location, true); }
        });
    }

    /** The user clicks the showing ad: the click is recorded through the host activity, and the ad goes. */
    public static void userClick() {
        main.post(new Runnable() {
            @Override public void run() {
                String location = showing;
                if (location == null) return;
                if (host == null) delegate().didFailToRecordClick(location, CBError.CBClickError.NO_HOST_ACTIVITY);
                else if (showingVideo) delegate().didClickRewardedVideo(location);
                else delegate().didClickInterstitial(location);
                dismiss(location);
            }
        });
    }

    /** The user closes the showing ad; a rewarded video watched to the end first earns its reward. */
    public static void userClose(final boolean watchedToEnd) {
        main.post(new Runnable() {
            @Override public void run() {
                String location = showing;
                if (location == null) return;
                if (!showingVideo) {
                    delegate().didCloseInterstitial(location);
                } else {
                    if (watchedToEnd) {
                        Integer reward = rewardedVideoFill.get(location);
                        // The reward is read from rewardedVideoFill rather than from the
                        // server-side setting the SDK uses; if the location is missing there, the
                        // delegate is told 0.
                        delegate().didCompleteRewardedVideo(location, reward == null ? 0 : reward);
                    }
                    delegate().didCloseRewardedVideo(location);
                }
                dismiss(location);
            }
        });
    }

    private static ChartboostDelegate delegate() {
        ChartboostDelegate current = delegate;
        return current != null ? current : NO_DELEGATE;
    }

    private static boolean cache(String location, boolean video) {
        ChartboostDelegate d = delegate();
        if (!video && !d.shouldRequestInterstitial(location)) return false;
        if (video ? !rewardedVideoFill.containsKey(location) : !interstitialFill.contains(location)) {
            if (video) d.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.NO_AD_FOUND);
            else d.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
            return false;
        }
        (video ? cachedRewardedVideos : cachedInterstitials).add(location);
        if (video) d.didCacheRewardedVideo(location);
        else d.didCacheInterstitial(location);
        return true;
    }

    private static void show(String location, boolean video) {
        Set<String> cached = video ? cachedRewardedVideos : cachedInterstitials;
        if (!cached.contains(location) && !cache(location, video)) return;
        ChartboostDelegate d = delegate();
        if (video ? !d.shouldDisplayRewardedVideo(location) : !d.shouldDisplayInterstitial(location)) return;
        if (host == null) {
            if (video) d.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.NO_HOST_ACTIVITY);
            else d.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_HOST_ACTIVITY);
            return;
        }
        cached.remove(location);
        showing = location;
        showingVideo = video;
        if (video) {
            d.willDisplayVideo(location);
            d.didDisplayRewardedVideo(location);
        } else {
            d.didDisplayInterstitial(location);
        }
    }

    private static void dismiss(String location) {
        showing = null;
        if (showingVideo) delegate().didDismissRewardedVideo(location);
        else delegate().didDismissInterstitial(location);
        if (autoCacheAds) cache(location, showingVideo);
    }
}
