/*
 * Declares four no-argument methods plus an overload of a that takes an impression id.
 */
package com.fyber.ads.a.a;

public interface b_2
{
    void a();
    void a(final String impressionId);
    void b();
    void c();
}
