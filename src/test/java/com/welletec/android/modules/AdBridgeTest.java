/*
 * Drives the game's ad bridge under Robolectric the way the game's native side would. Each test
 * sends numbered commands into the bridge's non-public dispatch method and lets the main looper
 * run. It then compares what the bridge sent back to native, captured as text by the shadowed c
 * method. The Fyber fake's fill list decides which ad kinds are on offer. runAd plays out or backs
 * out of the ad screen the bridge started and hands its result to the player activity. Static
 * state in the shadow, the Fyber fake and GameCalls is reset before each test, so one test's calls
 * and fill do not reach the next.
 */
package com.welletec.android.modules;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.fyber.Fyber;
import com.fyber.ads.AdActivity;
import com.fyber.ads.b_2;
import com.welletec.blockybronco.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdBridgeTest.ShadowBridge.class)
public class AdBridgeTest {

    /** The game's native side of ModuleBridge.c: records each call; c(6) answers whether currency is pending. */
    @Implements(ModuleBridge.class)
    public static class ShadowBridge {
        /**
         * Shared by every bridge instance; sent() keeps only this test's bridge's entries and
         * clears the rest, so leftovers from another bridge do not reach a later assertion.
         */
        static final List<Object[]> calls = new ArrayList<>();
        /**
         * Only the bridge stored here answers true to c(6); startGame sets it to null, so by
         * default every bridge answers false.
         */
        static ModuleBridge pendingCurrency;
        @RealObject ModuleBridge bridge;

        @Implementation
        protected Object[] c(int id, Object[] data) {
            // deepToString turns nested arrays into comparable text, e.g. id 1 with {1, 1, true}
            // becomes "1 [1, 1, true]", and a null data array shows as "6 null".
            calls.add(new Object[] {bridge, id + " " + Arrays.deepToString(data)});
            // Only id 6 gets an answer, a one-element array saying whether this bridge is the
            // pending one; every other id returns null.
            return id == 6 ? new Object[] {bridge == pendingCurrency} : null;
        }
    }

    private ActivityController<UnityPlayerActivity> controller;
    private Activity player;
    private UnityCallback bridge;

    @Before
    public void startGame() throws Exception {
        // The process-wide reset runs before the activity is built, so the new UnityPlayerActivity
        // starts from it.
        GameCalls.freshProcess();
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        player = controller.get();
        // A new UnityCallback per test; sent() matches recorded calls against this instance by
        // identity.
        bridge = new UnityCallback();
        // Static fakes the previous test may have set: no pending currency, Fyber not started, and
        // nothing on offer until a test adds to fill.
        ShadowBridge.pendingCurrency = null;
        Fyber.started = false;
        Fyber.fill.clear();
    }

    private void invokeDispatch(int command, Object... data) throws Exception {
        // Looked up on ModuleBridge and made accessible, so its access level does not matter;
        // anything dispatch throws arrives wrapped in InvocationTargetException.
        Method dispatch = ModuleBridge.class.getDeclaredMethod("dispatch", int.class, Object[].class);
        dispatch.setAccessible(true);
        dispatch.invoke(bridge, command, data);
    }

    private void dispatch(int command, Object... data) throws Exception {
        invokeDispatch(command, data);
        // Runs whatever dispatch posted to the main looper, so its replies are recorded before the
        // test reads sent().
        shadowOf(getMainLooper()).idle();
    }

    /** As the game's native code calls it: from the game's own thread. */
    private void dispatchFromGame(int command, Object... data) throws Exception {
        // One-slot array, because the lambda cannot assign a local variable but can fill an array
        // slot.
        Exception[] failure = new Exception[1];
        GameCalls.onGameThread(() -> {
            try {
                invokeDispatch(command, data);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        // Rethrows on the test thread whatever dispatch threw on the game thread, so a failure
        // there still fails the test.
        if (failure[0] != null) throw failure[0];
        shadowOf(getMainLooper()).idle();
    }

    /** Init as the game sends it: the fyber row (app id, user id) is row 1, so its module index is 1. */
    private void init(String appId) throws Exception {
        // Command 0 with three rows and a trailing true; row 2 is admob_iap, which the first test
        // expects as admobIapIndex 2.
        dispatch(0, new Object[] {new String[] {"other"}, new String[] {"fyber", appId, "user1"}, new String[] {"admob_iap", "game1"}}, true);
    }

    /** What this test's bridge sent to native since the last call, as "id [data]". */
    private List<String> sent() {
        List<String> out = new ArrayList<>();
        for (Object[] call : ShadowBridge.calls) if (call[0] == bridge) out.add((String) call[1]);
        ShadowBridge.calls.clear();
        return out;
    }

    private void idleFor(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the ad screen the game last started (back closes it early, else it plays out), hands its result back and returns the request code. */
    private int runAd(boolean back) {
        // Reading the start off the player's shadow also removes it from the queue, so each runAd
        // consumes one started ad.
        ShadowActivity.IntentForResult started = shadowOf(player).getNextStartedActivityForResult();
        AdActivity ad = Robolectric.buildActivity(AdActivity.class, started.intent).setup().get();
        // Idling AdActivity.LENGTH ms lets the ad run to its end, while onBackPressed ends it
        // early; either way the ad sets its own result code and intent.
        if (back) ad.onBackPressed(); else idleFor(AdActivity.LENGTH);
        // Delivers the ad's result to the player as Android would after startActivityForResult,
        // then idles so the bridge's replies are posted.
        shadowOf(player).receiveResult(started.intent, shadowOf(ad).getResultCode(), shadowOf(ad).getResultIntent());
        shadowOf(getMainLooper()).idle();
        return started.requestCode;
    }

    @Test
    public void initStartsFyberAndReportsItsStatus() throws Exception {
        init("app1");
        // The first message echoes the fyber row's app and user ids; the second reports the start
        // outcome as text.
        assertEquals(asList("0 [1, 1, app1, user1]", "0 [1, 3, Succeeded]"), sent());
        assertTrue(bridge.modules[1] instanceof FyberAdFramework);
        // Only the fyber row gets a module; row 0, "other", stays empty.
        assertNull(bridge.modules[0]);
        assertTrue(Fyber.started);
        assertEquals(2, UnityCallback.admobIapIndex);
    }

    @Test
    public void failedStartIsReportedAndLaterRequestsFail() throws Exception {
        init("");
        // An empty app id fails the start, and the reason reaches native as text.
        assertEquals(asList("0 [1, 1, , user1]", "0 [1, 2, No app id]"), sent());
        // Even with a rewarded video on offer, availability after a failed start stays false.
        Fyber.fill.add(b_2.REWARDED_VIDEO);
        dispatch(1, 1, 1);
        assertEquals(asList("1 [1, 1, false]"), sent());
    }

    @Test
    public void rewardedVideoReportsAvailabilityAndEachWayItEnds() throws Exception {
        init("app1");
        Fyber.fill.add(b_2.REWARDED_VIDEO);
        sent();
        dispatch(1, 1, 1);
        assertEquals(asList("1 [1, 1, true]"), sent());

        dispatch(2, 1, 1, "placement", "coins");
        // runAd returns the request code the bridge used to start this ad kind.
        assertEquals(524545, runAd(false));
        // A completed view without pending currency: c(6) is queried and answers false, and a 1.0
        // coins message is sent between the two show-state messages.
        assertEquals(asList("6 null", "3 [true, false]", "4 [1.0, coins, null]", "2 [true]", "3 [false, true]"), sent());

        dispatch(2, 1, 1, "placement", "coins");
        // Backed out early: the show result comes first, then c(6), and the coins message carries
        // 0.0.
        runAd(true);
        assertEquals(asList("2 [true]", "6 null", "4 [0.0, coins, null]"), sent());

        // with currency pending, the reward is fetched from the ledger three seconds after the close
        ShadowBridge.pendingCurrency = bridge;
        // Credits 5 to the fake ledger, which the delayed fetch below returns.
        com.fyber.g.k.credit("coins", 5);
        dispatch(2, 1, 1, "placement", "coins");
        runAd(false);
        assertEquals(asList("6 null", "3 [true, false]", "2 [true]"), sent());
        // Nothing more is sent until the main looper's clock moves 3000 ms past the close.
        idleFor(3000);
        List<String> fetched = sent();
        assertEquals(1, fetched.size());
        // Only the prefix is checked; the field after the currency name is not asserted.
        assertTrue(fetched.get(0), fetched.get(0).startsWith("4 [5.0, coins, "));
    }

    @Test
    public void interstitialReportsAvailabilityAndItsClose() throws Exception {
        init("app1");
        sent();
        // With no interstitial in fill, the show fails at once.
        dispatch(2, 1, 2, "placement", "key");
        assertEquals(asList("2 [false]"), sent());

        Fyber.fill.add(b_2.INTERSTITIAL);
        dispatch(1, 1, 2);
        assertEquals(asList("1 [1, 2, true]"), sent());
        dispatch(2, 1, 2, "placement", "key");
        // Closing early still reports true, and interstitials send no reward message.
        assertEquals(524546, runAd(true));
        assertEquals(asList("2 [true]"), sent());
    }

    @Test
    public void adsWithdrawnBeforeShowingReportFailure() throws Exception {
        init("app1");
        Fyber.fill.add(b_2.INTERSTITIAL);
        dispatch(1, 1, 2);
        dispatch(2, 1, 2, "placement", "key");
        // Emptying fill after the show request but before the ad screen runs makes the screen
        // report failure.
        Fyber.fill.clear();
        sent();
        runAd(false);
        assertEquals(asList("2 [false]"), sent());

        Fyber.fill.add(b_2.REWARDED_VIDEO);
        dispatch(2, 1, 1, "placement", "coins");
        Fyber.fill.clear();
        runAd(false);
        // A withdrawn rewarded video also sends a fresh availability of false after the failure.
        assertEquals(asList("2 [false]", "1 [1, 1, false]"), sent());
    }

    @Test
    public void offerWallStartsAndItsCloseSendsTheFlag() throws Exception {
        init("app1");
        Fyber.fill.add(b_2.OFFER_WALL);
        sent();
        dispatch(2, 1, 0, "placement", "key");
        // Backing out of the offer wall still reports true.
        assertEquals(524544, runAd(true));
        assertEquals(asList("2 [true]"), sent());
    }

    @Test
    public void virtualCurrencyEndsInRewardOrFailure() throws Exception {
        init("app1");
        com.fyber.g.k.credit("gold", 7);
        sent();
        // For a currency credited 7 just above: one message of two trues, then the 7.0 gold
        // reward.
        dispatch(3, 1, "gold");
        List<String> reward = sent();
        assertEquals("3 [true, true]", reward.get(0));
        assertTrue(reward.get(1), reward.get(1).startsWith("4 [7.0, gold, "));
        assertEquals(2, reward.size());

        dispatch(3, 1, "gems");
        // For an uncredited currency the same first message is followed by a false pair and no
        // reward.
        assertEquals(asList("3 [true, true]", "3 [false, false]"), sent());
    }

    @Test
    public void nothingOnOfferEndsEachRequestInNoAd() throws Exception {
        init("app1");
        sent();
        dispatch(1, 1, 1);
        dispatch(1, 1, 2);
        dispatch(2, 1, 0, "placement", "key");
        dispatch(2, 1, 1, "placement", "coins");
        dispatch(6, true);
        // With empty fill the rewarded video reports availability twice, once for command 1 and
        // again after its failed show, and command 6 reports false instead of showing anything.
        assertEquals(asList("1 [1, 1, false]", "1 [1, 2, false]", "2 [false]", "2 [false]", "1 [1, 1, false]", "1 [1, 3, false]"), sent());
        // No ad screen was started for any of these requests.
        assertNull(shadowOf(player).getNextStartedActivity());
    }

    private WindowManager.LayoutParams bannerWindow() {
        // The banner's container lives in its own window, so its root view's layout params are
        // that window's params.
        BannerContainer container = ((FyberAdFramework) bridge.modules[1]).banner.container;
        return (WindowManager.LayoutParams) container.getRootView().getLayoutParams();
    }

    @Test
    public void bannerShowsInPopupAtTopMovesToBottomAndStartHidesIt() throws Exception {
        init("app1");
        Fyber.fill.add(b_2.BANNER);
        sent();
        // Sticky immersive flags on the game's decor view, which the banner container is expected
        // to copy.
        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        player.getWindow().getDecorView().setSystemUiVisibility(immersive);
        // Banner commands come from the game thread, as native code issues them.
        dispatchFromGame(6, true);
        // Showing at the top: availability true, then an 8 message ending in 50.
        assertEquals(asList("1 [1, 3, true]", "8 [true, true, 50]"), sent());
        assertEquals(Gravity.TOP, bannerWindow().gravity);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL, bannerWindow().type);
        assertEquals(immersive, ((FyberAdFramework) bridge.modules[1]).banner.container.getSystemUiVisibility());

        dispatchFromGame(6, false);
        // Moving to the bottom first sends a hidden 8 message with 0, then re-checks availability
        // and shows again.
        assertEquals(asList("8 [false, true, 0]", "1 [1, 3, true]", "8 [true, false, 50]"), sent());
        assertEquals(Gravity.BOTTOM, bannerWindow().gravity);

        dispatchFromGame(7);
        // Command 7 sends one hidden 8 message and detaches the container from its window.
        assertEquals(asList("8 [false, false, 0]"), sent());
        assertNull(((FyberAdFramework) bridge.modules[1]).banner.container.getParent());
    }

    @Test
    public void aBannerShownWhenTheActivityIsRecreatedShowsInTheNewOne() throws Exception {
        init("app1");
        Fyber.fill.add(b_2.BANNER);
        dispatch(6, true);
        // The first activity is destroyed and a second one built; the banner then has to show in
        // the new activity.
        controller.pause().stop().destroy();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Discards the messages of the first show.
        sent();
        dispatch(6, true);
        assertEquals(asList("1 [1, 3, true]", "8 [true, true, 50]"), sent());
    }

    @Test
    public void orientationAndVolumeReachEveryLoadedController() throws Exception {
        init("app1");
        final List<String> heard = new ArrayList<>();
        // A proxy AdController in slot 2 records each call's method name and first argument; both
        // branches of the ternary give null as the proxy's return.
        bridge.modules[2] = (AdController) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AdController.class},
                (proxy, method, args) -> heard.add(method.getName() + " " + args[0]) ? null : null);
        dispatch(4, 90);
        dispatch(5, 3);
        // Commands 4 and 5 pass their argument through to this proxy module in slot 2.
        assertEquals(asList("onOrientationChanged 90", "onVolumeChanged 3"), heard);
    }
}
