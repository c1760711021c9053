// Stand-in for the ad SDK's virtual currency answer: the amount earned since the last fetch, the
// latest transaction id and the currency id.
package com.fyber.d;

public class b_2 {
    private final double amount;
    private final String transactionId;
    private final String currencyId;

    public b_2(double amount, String transactionId, String currencyId) {
        this.amount = amount;
        this.transactionId = transactionId;
        this.currencyId = currencyId;
    }

    public double a() { return amount; }
    public String b() { return transactionId; }
    public String c() { return currencyId; }
}
