// Stand-in for the ad SDK's ad formats.
package com.fyber.ads;

public enum b_2 { BANNER, INTERSTITIAL, REWARDED_VIDEO, OFFER_WALL }
