// Stand-in for the remote error/analytics reporting client: writes each report to the log.
package com.reporting.client.core;

import android.util.Log;

public class AnalyticsTracker {
    private static final String TAG = "AnalyticsTracker";

    public static void reportError(Throwable error, String severity, String message) {
        Log.e(TAG, severity + ": " + message, error);
    }

    public static void reportMessage(String message) {
        Log.w(TAG, message);
    }

    public static void log(String message, String level) {
        Log.i(TAG, level + ": " + message);
    }
}
