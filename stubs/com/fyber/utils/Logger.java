// Stand-in for the ad SDK's logger under the BaseAdapter family's name, through FyberLogger.
package com.fyber.utils;

public class Logger {
    public static void debug(String tag, String message) { FyberLogger.debug(tag, message); }
    public static void info(String tag, String message) { FyberLogger.info(tag, message); }
    public static void warning(String tag, String message) { FyberLogger.warning(tag, message); }
    public static void error(String tag, String message) { FyberLogger.error(tag, message); }
}
