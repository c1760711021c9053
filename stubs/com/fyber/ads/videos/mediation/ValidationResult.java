// Stand-in for the ad SDK's answer to a rewarded video check.
package com.fyber.ads.videos.mediation;

public enum ValidationResult {
    Success, NoVideoAvailable, Error
}
