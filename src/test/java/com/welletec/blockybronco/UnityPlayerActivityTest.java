/*
 * Checks that UnityPlayerActivity passes its lifecycle, focus, configuration and key events to its
 * UnityPlayer, publishes itself in AppGlobals, and catches late listeners up on its lifecycle. The
 * first test follows one activity from setup through pause and resume to destroy, which quits the
 * player. The second adds a Recorder from another thread: the add is posted to the main thread,
 * where create and resume are replayed before later callbacks are passed on. A listener added
 * after destroy receives nothing.
 */
package com.welletec.blockybronco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.welletec.fatapptrunk.AppGlobals;
import com.welletec.fatapptrunk.lifecycle.LifecycleAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

    /**
     * Records each callback as a string, so the order of lifecycle calls and results can be
     * compared as one list.
     */
    static class Recorder extends LifecycleAdapter {
        final List<String> calls = new ArrayList<>();
        @Override public void onCreate(Bundle savedInstanceState) { calls.add("create"); }
        @Override public void onResume() { calls.add("resume"); }
        @Override public void onPause() { calls.add("pause"); }
        @Override public void onDestroy() { calls.add("destroy"); }
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add("result " + requestCode + " " + resultCode); }
    }

    @Test
    public void playerGetsLifecycleFocusConfigurationAndKeys() {
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = controller.get();
        UnityPlayer player = activity.unityPlayer;

        assertTrue(player instanceof InputUnityPlayer);
        assertSame(player, activity.findViewById(android.R.id.content).getRootView().findFocus());
        assertSame(activity, AppGlobals.activity);
        assertSame(activity.getApplicationContext(), AppGlobals.appContext);

        controller.pause();
        assertTrue(player.paused);
        controller.resume();
        assertFalse(player.paused);

        activity.onWindowFocusChanged(true);
        assertTrue(player.windowFocused);
        Configuration configuration = new Configuration();
        activity.onConfigurationChanged(configuration);
        assertSame(configuration, player.configuration);

        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(key);
        assertTrue(player.injectedEvents.contains(key));
        // This constructor makes an ACTION_MULTIPLE event carrying characters, which must be
        // injected just like a single key.
        KeyEvent multiple = new KeyEvent(0, "ab", 0, 0);
        activity.dispatchKeyEvent(multiple);
        assertTrue(player.injectedEvents.contains(multiple));

        controller.pause().stop().destroy();
        assertTrue(player.quit);
    }

    @Test
    public void lateListenerIsCaughtUpThenHearsLifecycleAndResults() throws InterruptedException {
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        Recorder recorder = new Recorder();
        Thread game = new Thread(() -> AppGlobals.lifecycle.addListener(recorder));
        game.start();
        // Joining only ensures the add was requested; nothing reaches the listener until the main
        // looper is idled.
        game.join();
        assertTrue(recorder.calls.isEmpty());           // added on the main thread, not the game's
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("create", "resume"), recorder.calls);

        // The result reaches listeners as it arrives, between resume and pause, with 524544 and -1
        // (RESULT_OK) passed through unchanged.
        controller.get().onActivityResult(524544, -1, new Intent());
        controller.pause().stop().destroy();
        assertEquals(List.of("create", "resume", "result 524544 -1", "pause", "destroy"), recorder.calls);

        Recorder afterDestroy = new Recorder();
        // After destroy there is nothing to replay, so a listener added now gets no create or
        // resume.
        AppGlobals.lifecycle.addListener(afterDestroy);
        assertTrue(afterDestroy.calls.isEmpty());
    }
}
