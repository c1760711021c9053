package com.welletec.android.modules;

import static com.welletec.android.modules.GameCalls.call;
import static com.welletec.android.modules.GameCalls.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.welletec.blockybronco.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FFMessageInterceptTest.ShadowFFMessageIntercept.class)
public class FFMessageInterceptTest {
    /** The game's native side of FFMessageIntercept.c. */
    @Implements(FFMessageIntercept.class)
    public static class ShadowFFMessageIntercept {
        static final List<Integer> codes = new ArrayList<>();

        @Implementation
        protected static void c(int cmd) { codes.add(cmd); }
    }

    /** The game's own delegate: notes what reaches it and refuses to display at "refused". */
    static class GameDelegate extends ChartboostDelegate {
        final List<String> calls = new ArrayList<>();

        @Override public void didInitialize() { calls.add("didInitialize"); }
        @Override public void didCacheInterstitial(String location) { calls.add("didCacheInterstitial " + location); }
        @Override public boolean shouldDisplayInterstitial(String location) { return !location.equals("refused"); }
    }

    @Before
    public void freshProcess() throws Exception {
        for (String field : new String[] {"interceptDelegate", "forwardDelegate"}) GameCalls.setStatic(FFMessageIntercept.class, field, null);
        GameCalls.setStatic(FFMessageIntercept.class, "interceptEnabled", false);
        Chartboost.reset();
        ShadowFFMessageIntercept.codes.clear();
    }

    private static Object command(int cmd) throws Throwable {
        return call(FFMessageIntercept.class, "handleCommand", cmd);
    }

    private static void assertCodes(Integer... codes) {
        idle();
        assertEquals(Arrays.asList(codes), ShadowFFMessageIntercept.codes);
        ShadowFFMessageIntercept.codes.clear();
    }

    @Test
    public void messageEventsReachNativeAndOtherLocationsTheGameDelegate() throws Throwable {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        GameDelegate game = new GameDelegate();
        assertSame(game, FFMessageIntercept.intercept(game));
        assertEquals(false, command(0));
        ChartboostDelegate intercepting = FFMessageIntercept.intercept(game);
        assertNotSame(game, intercepting);
        assertSame(intercepting, FFMessageIntercept.intercept(game));

        Chartboost.interstitialFill.addAll(Arrays.asList("ff_message", "other", "refused"));
        Chartboost.setDelegate(intercepting);
        Chartboost.startWithAppId(activity, "app", "signature");
        assertCodes(1);                                  // cached on initialize
        assertEquals(Arrays.asList("didInitialize"), game.calls);
        assertEquals(true, command(1));

        assertEquals(true, command(2));
        assertCodes(0);                                  // displayed
        Chartboost.userClick();
        assertCodes(5, 4, 1);                            // clicked, dismissed, cached again
        command(2);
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
        Chartboost.onDestroy(activity);
        Chartboost.userClick();
        assertCodes(3, 4, 1);                            // the click is not recorded without the activity

        Chartboost.onResume(activity);
        Chartboost.cacheInterstitial("other");
        Chartboost.showInterstitial("refused");
        assertCodes();
        assertEquals(Arrays.asList("didInitialize", "didCacheInterstitial other", "didCacheInterstitial refused"), game.calls);
        assertEquals(true, Chartboost.hasInterstitial("refused"));  // the game refused to display it
    }
}
