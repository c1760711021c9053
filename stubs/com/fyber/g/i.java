// Stand-in for the ad SDK's rewarded video requester: the service answers through the callback.
package com.fyber.g;

import android.content.Context;

import com.fyber.Fyber;

public class i {
    private final f listener;

    private i(f listener) { this.listener = listener; }

    public static i a(f listener) { return new i(listener); }

    public void a(Context context) { Fyber.request(context, com.fyber.ads.b_2.REWARDED_VIDEO, listener); }
}
