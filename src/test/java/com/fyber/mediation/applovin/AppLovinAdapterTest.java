/*
 * Tests AppLovinAdapter against AppLovinSdk, whose static fill flag decides whether ads load.
 * Start depends on the SDK key in the package's manifest metadata. The interstitial and
 * incentivized video are driven through request, show and play, and their reported lists are
 * compared. Static state is reset before each test because it outlives the instance.
 */
package com.fyber.mediation.applovin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.applovin.sdk.AppLovinSdk;
import com.fyber.ads.interstitials.mediation.InterstitialMediationAdapter;
import com.fyber.ads.videos.mediation.RewardedVideoMediationAdapter;
import com.fyber.mediation.request.MediationRequestContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AppLovinAdapterTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AppLovinAdapter adapter = new AppLovinAdapter();

    @Before
    public void emptyNetwork() {
        // fill defaults to false, so only tests that set it get ads. loadedInterstitial is cleared
        // so no earlier ad lingers.
        AppLovinSdk.fill = false;
        AppLovinSdk.loadedInterstitial = null;
    }

    private void noSdkKey() {
        // The package's manifest metadata is replaced with an empty Bundle, so no SDK key can be
        // read.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = new Bundle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsOnlyWithTheSdkKeyInTheManifest() {
        noSdkKey();
        // A failed start leaves both format adapters null.
        assertFalse(adapter.startAdapter(activity, new HashMap<String, Object>()));
        assertNull(adapter.getInterstitial());
        assertNull(adapter.getRewardedVideo());
    }

    @Test
    public void requestsAndShowsInterstitialAndIncentivizedVideo() {
        AppLovinSdk.fill = true;
        // The manifest metadata is left as is here, and start is expected to succeed.
        assertTrue(adapter.startAdapter(activity, new HashMap<String, Object>()));
        idle();

        InterstitialMediationAdapter<?> interstitial = adapter.getInterstitial();
        interstitial.request(activity, new MediationRequestContext());
        idle();
        interstitial.showAd(activity);
        idle();
        assertEquals(Arrays.asList("available", "shown", "closed"), interstitial.reported);

        RewardedVideoMediationAdapter<?> video = adapter.getRewardedVideo();
        video.checkForAds(activity);
        video.playVideo(activity);
        idle();
        // fill stays true, so checking again after playback reports another Success.
        video.checkForAds(activity);
        assertEquals(Arrays.asList("Success", "started", "completed", "closed", "Success"), video.reported);
    }

    @Test
    public void noFillIsReportedAndNothingShows() {
        // fill is false from emptyNetwork, so every load below fails.
        adapter.startAdapter(activity, new HashMap<String, Object>());
        idle();
        InterstitialMediationAdapter<?> interstitial = adapter.getInterstitial();
        interstitial.request(activity, new MediationRequestContext());
        idle();
        // Show without idling, so its error is expected synchronously.
        interstitial.showAd(activity);
        assertEquals(Arrays.asList("no_fill", "show_error:Trying to show not available ad!"), interstitial.reported);

        RewardedVideoMediationAdapter<?> video = adapter.getRewardedVideo();
        video.checkForAds(activity);
        video.playVideo(activity);
        // Play after NoVideoAvailable reports error.
        assertEquals(Arrays.asList("NoVideoAvailable", "error"), video.reported);
    }
}
