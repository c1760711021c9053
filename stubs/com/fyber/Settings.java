// Stand-in for the ad SDK's settings constants: the version of its own mediation adapter.
package com.fyber;

public class Settings {
    public static final String MEDIATION_VERSION = SdkInfo.VERSION;
}
