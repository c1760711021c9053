package com.facebook.appevents.a;

import android.os.Looper;
import android.util.Log;

class b_2 {
    private static final String a = b_2.class.getCanonicalName();

    /**
     * Called before each lifecycle callback is handled. The callbacks are to run on the main
     * thread; an error is logged when one does not.
     */
    static void b() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.e(a, "Activity lifecycle callback was not called on the main thread");
        }
    }
}
