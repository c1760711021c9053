// Stand-in for AppLovin's SDK settings.
package com.applovin.sdk;

public class AppLovinSdkSettings {
    public boolean verboseLogging;

    public void setVerboseLogging(boolean verbose) { verboseLogging = verbose; }
}
