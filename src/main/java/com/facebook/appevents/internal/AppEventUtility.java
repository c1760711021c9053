package com.facebook.appevents.internal;

import android.os.Looper;
import android.util.Log;

class AppEventUtility {
    private static final String TAG = AppEventUtility.class.getCanonicalName();

    /**
     * Called before each lifecycle callback is handled. The callbacks are to run on the main
     * thread; an error is logged when one does not.
     */
    static void assertIsMainThread() {
        // This only logs. The callback is still handled on whatever thread made it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.e(TAG, "Activity lifecycle callback was not called on the main thread");
        }
    }
}
