// Stand-in for the ad SDK's string checks under their obfuscated names: a null or empty, b neither.
package com.fyber.utils;

public class c_2 {
    public static boolean a(String s) { return StringUtils.nullOrEmpty(s); }
    public static boolean b(String s) { return StringUtils.notNullNorEmpty(s); }
}
