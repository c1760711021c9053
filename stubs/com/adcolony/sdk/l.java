// Stand-in for AdColony's reward listener (obfuscated name).
package com.adcolony.sdk;

public interface l {
    void a(k reward);
}
