// Stand-in for the ad SDK's base ad: a placement name, the listener holder and the ad's format.
package com.fyber.ads;

public abstract class a_2<T extends a_2<T, L>, L> {
    protected final String name;
    protected final com.fyber.ads.b.c_2<L> listener;

    public a_2(String name, com.fyber.ads.b.c_2<L> listener) {
        this.name = name;
        this.listener = listener;
    }

    public abstract b_2 a();
}
