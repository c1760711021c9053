/*
 * Drives FFMessageIntercept through the Chartboost mediation adapter and checks which integer
 * codes reach the native side, which the shadow below records in place of the native c(int).
 * handleCommand is called by reflection, as the native side calls it. Each assertCodes idles the
 * main looper first, so posted callbacks land before the recorded list is compared and cleared.
 * freshProcess resets the intercept's statics, the SDK state and the recorded codes, because
 * static state survives between Robolectric tests. The steps depend on order: commands answer true
 * only once the adapter has started, and later steps depend on which locations still have fill.
 */
package com.welletec.android.modules;

import static com.welletec.android.modules.GameCalls.call;
import static com.welletec.android.modules.GameCalls.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.chartboost.sdk.Chartboost;
import com.fyber.mediation.chartboost.ChartboostMediationAdapter;
import com.welletec.blockybronco.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FFMessageInterceptTest.ShadowFFMessageIntercept.class)
public class FFMessageInterceptTest {
    /** The game's native side of FFMessageIntercept.c. */
    @Implements(FFMessageIntercept.class)
    public static class ShadowFFMessageIntercept {
        /**
         * Static, so it collects every call and outlives a single test; freshProcess and
         * assertCodes clear it.
         */
        static final List<Integer> codes = new ArrayList<>();

        @Implementation
        protected static void c(int cmd) { codes.add(cmd); }
    }

    @Before
    public void freshProcess() throws Exception {
        // Both delegates are nulled and interception is turned off, so nothing left over from a
        // previous test answers a command.
        for (String field : new String[] {"interceptDelegate", "forwardDelegate"}) GameCalls.setStatic(FFMessageIntercept.class, field, null);
        GameCalls.setStatic(FFMessageIntercept.class, "interceptEnabled", false);
        Chartboost.reset();
        ShadowFFMessageIntercept.codes.clear();
    }

    /**
     * handleCommand is private, so GameCalls.call finds it by name, passes the boxed int as its
     * only argument and rethrows whatever it throws.
     */
    private static Object command(int cmd) throws Throwable {
        return call(FFMessageIntercept.class, "handleCommand", cmd);
    }

    /**
     * The whole list is compared in order, so an extra, missing or reordered code fails, and a
     * call with no codes checks that nothing was sent since the last check.
     */
    private static void assertCodes(Integer... codes) {
        idle();
        assertEquals(Arrays.asList(codes), ShadowFFMessageIntercept.codes);
        ShadowFFMessageIntercept.codes.clear();
    }

    @Test
    public void messageEventsReachNativeAndOtherLocationsTheAdapter() throws Throwable {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Before any adapter has started, command 0 answers false.
        assertEquals(false, command(0));
        // Both locations get fill, so ff_message can be cached on initialize and the adapter's own
        // location can precache later.
        Chartboost.interstitialFill.addAll(Arrays.asList("ff_message", "fyber_interstitial"));
        Map<String, Object> config = new HashMap<>();
        config.put("AppId", "cb-app");
        config.put("AppSignature", "cb-sig");
        ChartboostMediationAdapter adapter = new ChartboostMediationAdapter();
        assertTrue(adapter.startAdapter(activity, config));
        assertCodes(1);                                  // cached on initialize
        assertEquals(true, command(1));

        assertEquals(true, command(2));
        assertCodes(0);                                  // displayed
        Chartboost.userClick();
        assertCodes(5, 4, 1);                            // clicked, dismissed, cached again
        command(2);
        // With ff_message's fill gone, the recache after the close fails and shows up as code 2,
        // and the commands below answer false until the location is cached again.
        Chartboost.interstitialFill.remove("ff_message");
        Chartboost.userClose(false);
        assertCodes(0, 4, 4, 2);                         // displayed, closed, dismissed, no ad to cache
        assertEquals(false, command(1));
        assertEquals(false, command(2));

        Chartboost.interstitialFill.add("ff_message");
        Chartboost.cacheInterstitial("ff_message");
        assertCodes(1);
        command(2);
        assertCodes(0);
        // After onDestroy the SDK has no activity, so the click below yields code 3 in place of
        // the 5 seen earlier.
        Chartboost.onDestroy(activity);
        Chartboost.userClick();
        assertCodes(3, 4, 1);                            // the click is not recorded without the activity

        // other locations reach the adapter's own delegate: its precache, then a show
        Chartboost.onResume(activity);
        // Advances looper time by 1.5 s, so posts delayed up to that long, such as the adapter's
        // precache, run before the show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        adapter.getInterstitial().showAd(activity);
        // No code reaches native for the other location; its events go to the adapter, which
        // records them in the list checked next.
        assertCodes();
        assertEquals(Arrays.asList("available", "shown"), adapter.getInterstitial().reported);
    }
}
