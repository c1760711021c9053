// Stand-in for a filled AdColony interstitial (obfuscated names): a() shows it through open, reward (rewarded zones) and close; b() cancels; e() tells if it can no longer be shown.
package com.adcolony.sdk;

public class g {
    private final String zoneId;
    private final h listener;
    private boolean expired;

    g(String zoneId, h listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public void a() {
        expired = true;
        a_2.post(new Runnable() {
            @Override
            public void run() {
                listener.b(g.this);
                Integer amount = a_2.rewards.get(zoneId);
                if (amount != null && a_2.rewardListener != null) {
                    a_2.rewardListener.a(new k(true, amount));
                }
                listener.c(g.this);
            }
        });
    }

    public void b() {
        expired = true;
    }

    public boolean e() {
        return expired;
    }
}
