/*
 * Pairs a name with a d_2 config and compares instances by their text form, not by field identity.
 */
package com.fyber.ads.a;

public class e
{
    private final String a;
    private final d_2    b;

    public e(final String name, final d_2 config)
    {
        this.a = name  ;
        this.b = config;
    }

    public String a() {return a;}
    public d_2    b() {return b;}

    @Override
    public String toString()
    {
        // Calls toString on the config, so equality and printing depend on how d_2 renders itself.
        return a + " " + b.toString();
    }

    @Override
    public boolean equals(Object iOther)
    {
        if(this == iOther) return true;
        if(iOther == null || getClass() != iOther.getClass()) return false;
        final e other = (e) iOther;
        // Equal when the joined "name config" strings match, even if the two config objects
        // differ.
        return toString().equals(other.toString());
    }
}
