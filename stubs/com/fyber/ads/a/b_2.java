// Stand-in for the ad SDK's banner listener: load error, loaded, and two later events.
package com.fyber.ads.a;

public interface b_2 {
    void a(a_2 bannerAd, String message);
    void a(a_2 bannerAd);
    void b(a_2 bannerAd);
    void c(a_2 bannerAd);
}
