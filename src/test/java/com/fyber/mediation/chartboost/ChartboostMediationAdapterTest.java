/*
 * Tests ChartboostMediationAdapter against the Chartboost class, whose static fill sets and
 * recorded settings stand in for the network. started() builds an adapter, asserts that it starts
 * and idles the main looper. Each test then drives interstitial and rewarded video through
 * request, show, play, user close and user click, comparing the reported lists. Caching options
 * decide whether ads are precached and auto-cached, which adds extra available or Success entries.
 * The tracked activity's lifecycle decides whether a show still has a host.
 */
package com.fyber.mediation.chartboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Libraries.CBLogging;
import com.fyber.SdkInfo;
import com.fyber.ads.interstitials.mediation.InterstitialMediationAdapter;
import com.fyber.ads.videos.mediation.RewardedVideoMediationAdapter;
import com.fyber.mediation.request.MediationRequestContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChartboostMediationAdapterTest {
    /**
     * The starting activity's controller is kept so followsOnlyTheStartingActivitysLifecycle can
     * pause and destroy it.
     */
    private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    private final Activity activity = controller.get();
    private final Map<String, Object> config = new HashMap<>();

    @Before
    public void emptyNetwork() {
        // Chartboost's state is static, so it is reset before each test. Both required credentials
        // are then supplied by default.
        Chartboost.reset();
        config.put("AppId", "cb-app");
        config.put("AppSignature", "cb-sig");
    }

    private static void idle() {
        // idleFor also runs main-looper tasks delayed up to 1.5 seconds, not just those already
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    private ChartboostMediationAdapter started() {
        ChartboostMediationAdapter adapter = new ChartboostMediationAdapter();
        assertTrue(adapter.startAdapter(activity, config));
        idle();
        return adapter;
    }

    @Test
    public void startsChartboostThenPrecachesAndShowsBothFormatsThroughTheDelegate() {
        Chartboost.interstitialFill.add("fyber_interstitial");
        Chartboost.rewardedVideoFill.put("fyber_rewarded_video", 10);
        // INTEGRATION is expected to become CBLogging.Level.INTEGRATION.
        config.put("LogLevel", "INTEGRATION");
        ChartboostMediationAdapter adapter = started();
        assertEquals("cb-app", Chartboost.appId);
        assertEquals(Chartboost.CBMediation.CBMediationFyber, Chartboost.mediation);
        assertEquals(SdkInfo.VERSION_NAME, Chartboost.mediationVersion);
        assertEquals(CBLogging.Level.INTEGRATION, Chartboost.loggingLevel);
        assertEquals(adapter.getUserId(), Chartboost.customId);
        // With no caching options set, auto-caching is expected to be on.
        assertTrue(Chartboost.autoCacheAds);

        InterstitialMediationAdapter<?> interstitial = adapter.getInterstitial();
        interstitial.request(activity, new MediationRequestContext());
        interstitial.showAd(activity);
        idle();
        Chartboost.userClose(false);
        idle();
        // precache, request, show, one close for close + dismiss, auto-cache after the dismiss
        assertEquals(Arrays.asList("available", "available", "shown", "closed", "available"), interstitial.reported);

        RewardedVideoMediationAdapter<?> video = adapter.getRewardedVideo();
        video.checkForAds(activity);
        video.playVideo(activity);
        idle();
        // The rewarded close passes true where the interstitial passed false, and the video
        // reports completed before closed.
        Chartboost.userClose(true);
        idle();
        // The first Success comes from precaching and the second from checkForAds. The final two
        // follow the close.
        assertEquals(Arrays.asList("Success", "Success", "started", "completed", "closed", "Success", "Success"),
                video.reported);
    }

    @Test
    public void refusesToStartWithoutAppIdOrSignature() {
        config.remove("AppSignature");
        assertFalse(new ChartboostMediationAdapter().startAdapter(activity, config));
        config.put("AppSignature", "cb-sig");
        // An empty AppId is refused just like a missing AppSignature.
        config.put("AppId", "");
        assertFalse(new ChartboostMediationAdapter().startAdapter(activity, config));
    }

    @Test
    public void withoutPrecachingRequestsCacheOnDemandAndShowNeedsACachedAd() {
        // With both caching options off, auto-caching is off and nothing is precached at start, so
        // no initial available or Success appears.
        config.put("CacheRewardedVideo", false);
        config.put("CacheInterstitials", false);
        ChartboostMediationAdapter adapter = started();
        assertFalse(Chartboost.autoCacheAds);
        // Without a LogLevel entry, the level is expected to be ALL.
        assertEquals(CBLogging.Level.ALL, Chartboost.loggingLevel);
        InterstitialMediationAdapter<?> interstitial = adapter.getInterstitial();
        RewardedVideoMediationAdapter<?> video = adapter.getRewardedVideo();
        // Show and play before anything is cached report show_error and error.
        interstitial.showAd(activity);
        video.playVideo(activity);
        // The first request and check come before any fill and report no_fill and
        // NoVideoAvailable.
        interstitial.request(activity, new MediationRequestContext());
        video.checkForAds(activity);
        idle();
        Chartboost.interstitialFill.add("fyber_interstitial");
        Chartboost.rewardedVideoFill.put("fyber_rewarded_video", 10);
        interstitial.request(activity, new MediationRequestContext());
        video.checkForAds(activity);
        idle();
        interstitial.showAd(activity);
        idle();
        // A click is reported as clicked, and closed follows it.
        Chartboost.userClick();
        idle();
        assertEquals(Arrays.asList("show_error:No Ad Available", "no_fill", "available", "shown", "clicked", "closed"),
                interstitial.reported);
        assertEquals(Arrays.asList("error", "NoVideoAvailable", "Success"), video.reported);
    }

    @Test
    public void followsOnlyTheStartingActivitysLifecycle() {
        Chartboost.interstitialFill.add("fyber_interstitial");
        ChartboostMediationAdapter adapter = started();
        // A second activity's full lifecycle is expected to be ignored, so the show below still
        // succeeds.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        InterstitialMediationAdapter<?> interstitial = adapter.getInterstitial();
        interstitial.showAd(activity);
        idle();
        // Once the starting activity is destroyed, a request still reports available. The show
        // after it reports request_error:NO_HOST_ACTIVITY.
        controller.pause().stop().destroy();
        interstitial.request(activity, new MediationRequestContext());
        idle();
        interstitial.showAd(activity);
        idle();
        assertEquals(Arrays.asList("available", "shown", "available", "request_error:NO_HOST_ACTIVITY"),
                interstitial.reported);
    }
}
