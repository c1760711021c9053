// Stand-in for the Unity engine's player view: a plain FrameLayout that keeps what the activity
// hands it (its state, the events injected into it, the messages sent to game objects) instead of
// running a game.
package com.unity3d.player;

import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer extends FrameLayout {
    /** Each UnitySendMessage call as {gameObject, method, message}. */
    public static final List<String[]> sentMessages = new CopyOnWriteArrayList<>();

    public final List<InputEvent> injectedEvents = new CopyOnWriteArrayList<>();
    public boolean paused;
    public boolean quit;
    public boolean windowFocused;
    public Configuration configuration;

    public UnityPlayer(ContextWrapper contextWrapper) {
        super(contextWrapper);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only recorded here; no Unity game object receives the message.
        sentMessages.add(new String[] {gameObject, method, message});
    }

    public void quit() { quit = true; }
    public void pause() { paused = true; }
    public void resume() { paused = false; }
    public void configurationChanged(Configuration newConfig) { configuration = newConfig; }
    public void windowFocusChanged(boolean hasFocus) { windowFocused = hasFocus; }

    public boolean injectEvent(InputEvent event) {
        injectedEvents.add(event);
        return true;
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        return injectEvent(event);
    }
}
