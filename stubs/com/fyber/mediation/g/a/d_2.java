// Stand-in for the mediation side's banner sizes: a phone banner and a tablet leaderboard.
package com.fyber.mediation.g.a;

import com.fyber.ads.a.e;

public class d_2 {
    public static final e a = new e("banner", new com.fyber.ads.a.d_2(320, 50));
    public static final e b = new e("leaderboard", new com.fyber.ads.a.d_2(728, 90));
}
