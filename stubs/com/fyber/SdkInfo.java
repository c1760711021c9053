// Stand-in for the ad SDK's version constants (the stand-in's own version string).
package com.fyber;

public class SdkInfo {
    public static final String VERSION = "8.22.0";
    public static final String VERSION_NAME = VERSION;
}
