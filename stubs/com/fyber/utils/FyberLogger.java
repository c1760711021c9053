// Stand-in for the ad SDK's logger: writes to the Android log while logging is enabled.
package com.fyber.utils;

import android.util.Log;

public class FyberLogger {
    private static boolean enabled;

    public static void enableLogging(boolean enable) { enabled = enable; }

    public static void verbose(String tag, String message) { if (enabled) Log.v(tag, message); }
    public static void debug(String tag, String message) { if (enabled) Log.d(tag, message); }
    public static void info(String tag, String message) { if (enabled) Log.i(tag, message); }
    public static void warning(String tag, String message) { if (enabled) Log.w(tag, message); }
    public static void error(String tag, String message) { if (enabled) Log.e(tag, message); }
}
