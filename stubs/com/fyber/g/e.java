// Stand-in for the ad SDK's offer wall requester: the service answers through the callback.
package com.fyber.g;

import android.content.Context;

import com.fyber.Fyber;

public class e {
    private final f listener;

    private e(f listener) { this.listener = listener; }

    public static e a(f listener) { return new e(listener); }

    public void a(Context context) { Fyber.request(context, com.fyber.ads.b_2.OFFER_WALL, listener); }
}
