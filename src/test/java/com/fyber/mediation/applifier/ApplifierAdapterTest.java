/*
 * Tests ApplifierAdapter against the UnityAds class, whose static filledPlacements decide which
 * placements are ready. The tests check that the game id is validated, that the debug flag and
 * mediation metadata are committed at start, and that video and interstitial report events only
 * for their own placement. The main looper is idled so posted callbacks reach each reported list.
 */
package com.fyber.mediation.applifier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fyber.SdkInfo;
import com.fyber.ads.interstitials.mediation.InterstitialMediationAdapter;
import com.fyber.ads.videos.mediation.RewardedVideoMediationAdapter;
import com.fyber.mediation.request.MediationRequestContext;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MediationMetaData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApplifierAdapterTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Map<String, Object> config = new HashMap<>();

    @Before
    public void emptyNetwork() {
        // filledPlacements is static, so it is emptied to start each test with nothing ready.
        UnityAds.filledPlacements.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refusesMissingOrMalformedGameId() {
        // An empty config, with no game id, is refused.
        assertFalse(new ApplifierAdapter().startAdapter(activity, config));
        config.put("game.id.key", "0123");
        // A game id of 0123 is refused, while 12345 below is accepted.
        assertFalse(new ApplifierAdapter().startAdapter(activity, config));
    }

    @Test
    public void videoAndInterstitialEachFollowOnlyTheirOwnPlacement() {
        UnityAds.filledPlacements.addAll(Arrays.asList("rv", "int"));
        config.put("game.id.key", "12345");
        config.put("zone.id.rewarded.video", "rv");
        config.put("zone.id.interstitial", "int");
        config.put("debug.mode", true);
        ApplifierAdapter adapter = new ApplifierAdapter();
        assertTrue(adapter.startAdapter(activity, config));
        assertEquals("12345", UnityAds.gameId);
        assertTrue(UnityAds.debugMode);
        // Start is expected to commit the mediation name and SdkInfo.VERSION to MediationMetaData.
        assertArrayEquals(new String[] {"Fyber", SdkInfo.VERSION}, MediationMetaData.committed);
        idle();

        RewardedVideoMediationAdapter<?> video = adapter.getRewardedVideo();
        InterstitialMediationAdapter<?> interstitial = adapter.getInterstitial();
        video.checkForAds(activity);
        // Play follows check without idling between them, and its callbacks run in the idle below.
        video.playVideo(activity);
        idle();
        interstitial.request(activity, new MediationRequestContext());
        interstitial.showAd(activity);
        idle();

        // With nothing ready, the interstitial show reports that placement int is not ready, and
        // the video play reports error.
        UnityAds.filledPlacements.clear();
        interstitial.showAd(activity);
        idle();
        video.playVideo(activity);
        idle();
        // This check is not followed by idle, so its NoVideoAvailable is expected to be reported
        // synchronously.
        video.checkForAds(activity);
        assertEquals(Arrays.asList("Success", "started", "completed", "closed", "error", "NoVideoAvailable"),
                video.reported);
        assertEquals(Arrays.asList("available", "shown", "closed", "show_error:Placement int is not ready"),
                interstitial.reported);
    }
}
