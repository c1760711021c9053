// Stand-in for Chartboost's log levels.
package com.chartboost.sdk.Libraries;

public final class CBLogging {
    public enum Level { NONE, INTEGRATION, ALL }

    private CBLogging() {}
}
