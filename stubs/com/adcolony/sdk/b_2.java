// Stand-in for AdColony's ad options (obfuscated names): two dialog switches, kept as set.
package com.adcolony.sdk;

public class b_2 {
    public boolean a;
    public boolean b;

    public b_2 a(boolean on) { a = on; return this; }
    public b_2 b(boolean on) { b = on; return this; }
}
