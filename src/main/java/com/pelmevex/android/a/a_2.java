package com.pelmevex.android.a;

/**
 * Receives the SDK's events. Each ad event carries its zone (the broadcast's adunit).
 */
public interface a_2 {
    /** ad-did-close: the ad view closed. */
    void a(String zone);

    /** ad-did-load: the zone's ad is ready to show. */
    void b(String zone);

    /** ad-did-reward: the ad granted its reward. */
    void c(String zone);

    /** ad-did-show: the ad view shows the ad. */
    void d(String zone);

    /** ad-did-click: the user followed a link of the ad. */
    void e(String zone);

    /** ad-did-fail: no ad could be loaded (or shown) for the zone. */
    void f(String zone);

    /** device-initialized: the SDK started; the message is its start error, else "device-initialized". */
    void g(String message);
}
