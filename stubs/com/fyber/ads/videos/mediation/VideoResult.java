// Stand-in for the ad SDK's answer to a video load, under the VideoAd family's name.
package com.fyber.ads.videos.mediation;

public enum VideoResult {
    Success, NoVideoAvailable
}
