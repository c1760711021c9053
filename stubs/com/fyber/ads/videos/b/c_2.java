// Stand-in for the ad SDK's rewarded video check answer under its obfuscated name.
package com.fyber.ads.videos.b;

public enum c_2 {
    Success, NoVideoAvailable, Error
}
