/*
 * Tests LoopMeAdapter against LoopMeInterstitial, whose static filledAppKeys decide which app keys
 * load. The interstitial and rewarded video app keys come from the config map. Each format is
 * shown after start, and the reported lists include a reload after the ad is hidden. The main
 * looper is idled so posted load and show callbacks run.
 */
package com.fyber.mediation.loopme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fyber.ads.interstitials.mediation.InterstitialMediationAdapter;
import com.fyber.ads.videos.mediation.RewardedVideoMediationAdapter;
import com.loopme.LoopMeInterstitial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoopMeAdapterTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Map<String, Object> config = new HashMap<>();
    private final LoopMeAdapter adapter = new LoopMeAdapter();

    @Before
    public void emptyNetwork() {
        // filledAppKeys is static, so it is emptied before each test.
        LoopMeInterstitial.filledAppKeys.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsShowsAndReloadsAfterHide() {
        LoopMeInterstitial.filledAppKeys.addAll(Arrays.asList("int1", "rv1"));
        config.put("loopme.int.appkey", "int1");
        config.put("loopme.rv.appkey", "rv1");
        assertTrue(adapter.startAdapter(activity, config));
        // Idling lets the loads started by startAdapter finish, so the first available and Success
        // are reported before showing.
        idle();

        InterstitialMediationAdapter<?> interstitial = adapter.getInterstitial();
        interstitial.showAd(activity);
        idle();
        // The trailing available comes from the reload after the ad is hidden.
        assertEquals(Arrays.asList("available", "shown", "closed", "available"), interstitial.reported);

        RewardedVideoMediationAdapter<?> video = adapter.getRewardedVideo();
        video.playVideo(activity);
        idle();
        assertEquals(Arrays.asList("Success", "started", "completed", "closed", "Success"), video.reported);
    }

    @Test
    public void noPlacementAndNoFill() {
        // With no app keys, no rewarded video adapter exists, and the interstitial reports
        // request_error:no_placement_id.
        adapter.startAdapter(activity, config);
        idle();
        assertNull(adapter.getRewardedVideo());
        assertEquals(Arrays.asList("request_error:no_placement_id"), adapter.getInterstitial().reported);

        // int2 is not filled, so loading reports no_fill.
        config.put("loopme.int.appkey", "int2");
        LoopMeAdapter unfilled = new LoopMeAdapter();
        unfilled.startAdapter(activity, config);
        idle();
        InterstitialMediationAdapter<?> interstitial = unfilled.getInterstitial();
        interstitial.showAd(activity);
        // The trailing space is part of the expected message.
        assertEquals(Arrays.asList("no_fill", "show_error:Interstitial is not initialized "), interstitial.reported);
    }
}
