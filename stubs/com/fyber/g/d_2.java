// Stand-in for the ad SDK's interstitial requester: the service answers through the callback.
package com.fyber.g;

import android.content.Context;

import com.fyber.Fyber;

public class d_2 {
    private final f listener;

    private d_2(f listener) { this.listener = listener; }

    public static d_2 a(f listener) { return new d_2(listener); }

    public void a(Context context) { Fyber.request(context, com.fyber.ads.b_2.INTERSTITIAL, listener); }
}
