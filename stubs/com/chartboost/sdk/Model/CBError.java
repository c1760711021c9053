// Stand-in for Chartboost's error kinds.
package com.chartboost.sdk.Model;

public final class CBError {
    public enum CBImpressionError { NO_AD_FOUND, NO_HOST_ACTIVITY }

    public enum CBClickError { NO_HOST_ACTIVITY }

    private CBError() {}
}
