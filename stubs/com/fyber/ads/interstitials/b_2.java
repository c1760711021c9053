// Stand-in for the ad SDK's interstitial close status (sent as the "AD_STATUS" result extra).
package com.fyber.ads.interstitials;

public enum b_2 { ReasonUserClosed, ReasonError }
