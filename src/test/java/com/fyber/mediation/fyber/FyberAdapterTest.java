package com.fyber.mediation.fyber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fyber.Settings;
import com.fyber.ads.interstitials.internal.FyberInterstitialAdapter;
import com.fyber.ads.interstitials.mediation.InterstitialMediationAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class FyberAdapterTest {
    @Test
    public void startsAndServesItsOwnInterstitial() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FyberInterstitialAdapter.fill = true;
        FyberAdapter adapter = new FyberAdapter();
        assertTrue(adapter.startAdapter(activity, new HashMap<String, Object>()));
        assertEquals(Settings.MEDIATION_VERSION, adapter.getVersion());
        assertNull(adapter.getRewardedVideo());

        InterstitialMediationAdapter<?> interstitial = adapter.getInterstitial();
        assertSame(interstitial, adapter.getInterstitial());
        interstitial.request(activity, new HashMap<String, Object>());
        interstitial.showAd(activity);
        interstitial.showAd(activity);
        assertEquals(Arrays.asList("available", "shown", "closed", "show_error:No ad loaded"), interstitial.reported);
    }
}
