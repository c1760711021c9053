package com.welletec.fatapptrunk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welletec.fatapptrunk.lifecycle.Lifecycle;

/**
 * The state that the game's modules share: the running activity, the application context, a
 * handler on the main thread and the activity's lifecycle. UnityPlayerActivity fills it in.
 */
public final class AppGlobals {
    /**
     * Both are null until the activity fills them in, and code that reads them earlier gets null.
     */
    public static Context appContext;
    public static Activity activity;
    /**
     * Bound to the main looper, so posted work runs on the main thread whichever thread posts it.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final Lifecycle lifecycle = new Lifecycle();

    private AppGlobals() {}
}
