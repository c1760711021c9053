/*
 * Tests AdColonyAdapter by seeding the static filledZones and rewards of a_2, starting an adapter
 * from a config map and idling the main looper so posted work runs. Each test then compares a_2's
 * recorded appId, zones and appOptions with what the adapter should pass along. It also checks the
 * ordered status strings in each format adapter's reported list. The static collections outlive a
 * test, so they are cleared before each one.
 */
package com.fyber.mediation.adcolony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.adcolony.sdk.a_2;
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
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdColonyAdapterTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Map<String, Object> config = new HashMap<>();

    @Before
    public void emptyNetwork() {
        a_2.filledZones.clear();
        a_2.rewards.clear();
        // app.id is present in every test. refusesToStartWithoutZonesOrAppId removes it to check
        // the missing case.
        config.put("app.id", "app7");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void configuresAdColonyThenRequestsAndShowsBothFormats() {
        a_2.filledZones.addAll(Arrays.asList("rv1", "int1"));
        a_2.rewards.put("rv1", 5);
        // The empty second entry is expected to be dropped, because a_2.zones later lists only rv1
        // and int1.
        config.put("zone.ids.rewarded.video", new String[] {"rv1", ""});
        config.put("zone.ids.interstitial", "int1");
        // Entries are comma-separated key:value pairs. The test expects the version value 1.2 and
        // the store value google to reach a_2.appOptions.
        config.put("client.options", "version:1.2,store:google");
        AdColonyAdapter adapter = new AdColonyAdapter();
        assertTrue(adapter.startAdapter(activity, config));
        // Runs what startAdapter posted to the main looper before the configuration is asserted.
        idle();
        assertEquals("app7", a_2.appId);
        assertEquals(Arrays.asList("rv1", "int1"), a_2.zones);
        assertEquals("1.2", a_2.appOptions.a);
        assertEquals("google", a_2.appOptions.c);
        assertEquals(adapter.getUserId(), a_2.appOptions.b);

        RewardedVideoMediationAdapter<?> video = adapter.getRewardedVideo();
        video.checkForAds(activity);
        idle();
        video.playVideo(activity);
        idle();
        // A second play after the only ad was shown is expected to report error.
        video.playVideo(activity);
        assertEquals(Arrays.asList("Success", "started", "completed", "closed", "error"), video.reported);

        InterstitialMediationAdapter<?> interstitial = adapter.getInterstitial();
        interstitial.request(activity, new MediationRequestContext());
        idle();
        interstitial.showAd(activity);
        idle();
        assertEquals(Arrays.asList("available", "shown", "closed"), interstitial.reported);
    }

    @Test
    public void refusesToStartWithoutZonesOrAppId() {
        // An array holding only an empty string counts as no zones, so start fails.
        config.put("zone.ids.interstitial", new String[] {""});
        assertFalse(new AdColonyAdapter().startAdapter(activity, config));
        config.put("zone.ids.interstitial", "int1");
        config.remove("app.id");
        assertFalse(new AdColonyAdapter().startAdapter(activity, config));
    }

    @Test
    public void unfilledZoneGivesWayToTheNextAndContextPlacementComesFirst() {
        a_2.filledZones.add("z2");
        config.put("zone.ids.interstitial", "z1,z2");
        AdColonyAdapter adapter = new AdColonyAdapter();
        adapter.startAdapter(activity, config);
        idle();
        // No rewarded-video zone is configured, so no rewarded video adapter exists.
        assertNull(adapter.getRewardedVideo());
        InterstitialMediationAdapter<?> interstitial = adapter.getInterstitial();
        // Showing before any request reports show_error.
        interstitial.showAd(activity);
        // The first request tries z1, which is not filled, and reports no_fill. The next request
        // moves on to z2 and reports available.
        interstitial.request(activity, new MediationRequestContext());
        idle();
        interstitial.request(activity, new MediationRequestContext());
        idle();
        // The context's tpn_placement_id puts z1 first again, so this request reports no_fill even
        // though z2 is filled.
        interstitial.request(activity, new MediationRequestContext().putValue("tpn_placement_id", "z1"));
        idle();
        assertEquals(Arrays.asList("show_error:No Video Available", "no_fill", "available", "no_fill"),
                interstitial.reported);
    }
}
