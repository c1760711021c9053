// Stand-in for the ad SDK's logger under its obfuscated name: a warning, b debug, c info, d error, all through FyberLogger.
package com.fyber.utils;

public class a_2 {
    public static void a(String tag, String message) { FyberLogger.warning(tag, message); }
    public static void b(String tag, String message) { FyberLogger.debug(tag, message); }
    public static void c(String tag, String message) { FyberLogger.info(tag, message); }
    public static void d(String tag, String message) { FyberLogger.error(tag, message); }
}
