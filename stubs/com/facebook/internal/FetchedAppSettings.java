// Stand-in for the analytics SDK's app settings, as its server would send them.
package com.facebook.internal;

public class FetchedAppSettings {
    private final int sessionTimeoutInSeconds;
    private final boolean automaticLoggingEnabled;

    public FetchedAppSettings(int sessionTimeoutInSeconds, boolean automaticLoggingEnabled) {
        this.sessionTimeoutInSeconds = sessionTimeoutInSeconds;
        this.automaticLoggingEnabled = automaticLoggingEnabled;
    }

    public int getSessionTimeoutInSeconds() { return sessionTimeoutInSeconds; }

    public boolean getAutomaticLoggingEnabled() { return automaticLoggingEnabled; }
}
