/*
 * Checks that FyberAdapter starts from an empty config and that its interstitial reports available
 * for a request when FyberInterstitialAdapter's static fill flag is set.
 */
package com.fyber.mediation.fyber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fyber.ads.interstitials.internal.FyberInterstitialAdapter;
import com.fyber.ads.interstitials.mediation.InterstitialMediationAdapter;
import com.fyber.mediation.request.MediationRequestContext;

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
        // fill is static and is not reset afterwards.
        FyberInterstitialAdapter.fill = true;
        FyberAdapter adapter = new FyberAdapter();
        assertTrue(adapter.startAdapter(activity, new HashMap<String, Object>()));

        InterstitialMediationAdapter<?> interstitial = adapter.getInterstitial();
        interstitial.request(activity, new MediationRequestContext());
        // No looper idling happens, so available is expected to be reported synchronously from
        // request.
        assertEquals(Arrays.asList("available"), interstitial.reported);
    }
}
