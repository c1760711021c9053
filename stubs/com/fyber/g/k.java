// Stand-in for the ad SDK's virtual currency requester: answers on the main thread from a ledger
// of amounts owed per currency id, which only credit() (a test's call) adds to; a fetch takes all
// that is owed.
package com.fyber.g;

import android.content.Context;

import com.fyber.Fyber;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class k {
    private static final Map<String, Double> owed = new HashMap<>();
    private static final Map<String, String> lastTransaction = new HashMap<>();

    private final j listener;
    private String currencyId;

    private k(j listener) { this.listener = listener; }

    public static void credit(String currencyId, double amount) {
        owed.merge(currencyId, amount, Double::sum);
        lastTransaction.put(currencyId, UUID.randomUUID().toString());
    }

    public static k a(j listener) { return new k(listener); }

    public k b(String currencyId) { this.currencyId = currencyId; return this; }

    public void a(Context context) {
        Fyber.handler.post(new Runnable() {
            @Override public void run() {
                if (!Fyber.started) listener.a(new g("SDK not started"));
                else if (!owed.containsKey(currencyId)) listener.a(new com.fyber.d.a_2("Unknown currency " + currencyId));
                else listener.a(new com.fyber.d.b_2(owed.put(currencyId, 0.0), lastTransaction.get(currencyId), currencyId));
            }
        });
    }
}
