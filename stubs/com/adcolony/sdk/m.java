// Stand-in for an AdColony zone that was not filled (obfuscated name): a() is its id.
package com.adcolony.sdk;

public class m {
    private final String zoneId;

    m(String zoneId) { this.zoneId = zoneId; }

    public String a() { return zoneId; }
}
