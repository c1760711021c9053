// Stand-in for AdColony's reward (obfuscated names): a() amount, b() success.
package com.adcolony.sdk;

public class k {
    private final boolean success;
    private final int amount;

    k(boolean success, int amount) {
        this.success = success;
        this.amount = amount;
    }

    public int a() { return amount; }
    public boolean b() { return success; }
}
