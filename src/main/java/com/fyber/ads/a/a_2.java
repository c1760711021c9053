/*
 * Banner variant of the generic ad type, passing its name and callback listener to the superclass.
 * It forwards container and activity calls straight to the controller it is given.
 */
package com.fyber.ads.a;

import android.app.Activity;
import android.view.ViewGroup;

public class a_2 extends com.fyber.ads.a_2<a_2, b_2>
{
    private com.fyber.ads.a.a.c_2 c;

    public a_2(final String name, final com.fyber.ads.b.c_2<b_2> callbackListener,
                    final com.fyber.ads.a.a.c_2 controller)
    {
        super(name, callbackListener);
        this.c = controller;
    }

    /**
     * Returns this so the container can be set as part of a chained call.
     */
    public a_2 a(final ViewGroup container)
    {
        c.a(container);
        return this;
    }

    @Override
    public com.fyber.ads.b_2 a()
    {
        return com.fyber.ads.b_2.BANNER;
    }

    public void a(final Activity activity)
    {
        c.a(activity);
    }

    /**
     * Maps b onto the controller's d, since the controller has no b.
     */
    public void b()
    {
        c.d();
    }
}
