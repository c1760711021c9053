// Stand-in for the ad SDK's string checks; the adapters call the one check under several names.
package com.fyber.utils;

public class StringUtils {
    public static boolean nullOrEmpty(String s) { return s == null || s.isEmpty(); }
    public static boolean isEmpty(String s) { return nullOrEmpty(s); }
    public static boolean isNullOrEmpty(String s) { return nullOrEmpty(s); }
    public static boolean notNullNorEmpty(String s) { return !nullOrEmpty(s); }
    public static boolean isNotEmpty(String s) { return !nullOrEmpty(s); }
}
