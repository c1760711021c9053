// Stand-in for AdColony's app options (obfuscated names): a and c from the client options, b the user id, kept as set.
package com.adcolony.sdk;

public class c_2 {
    public String a;
    public String b;
    public String c;

    public void a(String value) { a = value; }
    public void b(String userId) { b = userId; }
    public void c(String value) { c = value; }
}
