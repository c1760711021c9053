/*
 * Forwards the activity's callbacks to a copy-on-write listener list and remembers created,
 * resumed and the saved bundle. This lets addListener replay onCreate, then onResume, to a
 * listener added late. Adding runs on the main thread, either directly or posted through
 * AppGlobals.handler, so an add and its replay do not interleave with callbacks delivered on that
 * thread.
 */
package com.welletec.fatapptrunk.lifecycle;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.welletec.fatapptrunk.AppGlobals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the player activity's lifecycle on to every listener. Listeners are added later, often
 * from the game's thread, so one added to a created or resumed activity is first told onCreate
 * and onResume, on the main thread.
 */
public class Lifecycle implements LifecycleListener {
    /**
     * Copy-on-write lets a listener be added while a loop over the list runs; that loop keeps
     * seeing the old list.
     */
    private final List<LifecycleListener> listeners = new CopyOnWriteArrayList<>();
    private boolean created;
    private boolean resumed;
    private Bundle savedInstanceState;

    public void addListener(final LifecycleListener listener) {
        Runnable add = new Runnable() {
            @Override
            public void run() {
                listeners.add(listener);
                // Replay happens only after onCreate; since onDestroy clears both flags, resumed
                // is never true without created.
                if (created) {
                    listener.onCreate(savedInstanceState);
                    if (resumed) {
                        listener.onResume();
                    }
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            add.run();
        } else {
            // When added from another thread, the listener receives nothing until the main looper
            // runs the posted add.
            AppGlobals.handler.post(add);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        created = true;
        for (LifecycleListener listener : listeners) listener.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        resumed = true;
        for (LifecycleListener listener : listeners) listener.onResume();
    }

    @Override
    public void onPause() {
        resumed = false;
        for (LifecycleListener listener : listeners) listener.onPause();
    }

    @Override
    public void onDestroy() {
        // Every flag is reset here, so a listener added after destroy gets no replay.
        created = false;
        resumed = false;
        savedInstanceState = null;
        for (LifecycleListener listener : listeners) listener.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (LifecycleListener listener : listeners) listener.onActivityResult(requestCode, resultCode, data);
    }
}
