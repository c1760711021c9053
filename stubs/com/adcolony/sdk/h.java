// Stand-in for AdColony's interstitial listener (obfuscated names): a(g) filled, a(m) not filled, b opened, c closed, f clicked.
package com.adcolony.sdk;

public abstract class h {
    public abstract void a(g ad);
    public void a(m zone) {}
    public void b(g ad) {}
    public void c(g ad) {}
    public void d(g ad) {}
    public void e(g ad) {}
    public void f(g ad) {}
    public void a(g ad, String productId, int engagementType) {}
}
