// Stand-in for the ad SDK's virtual currency callback: a request error, a currency error, or the
// amount earned since the last fetch.
package com.fyber.g;

public interface j {
    void a(g error);
    void a(com.fyber.d.a_2 error);
    void a(com.fyber.d.b_2 response);
}
