/*
 * Declares operations that take an Activity or a ViewGroup container, plus a parameterless d.
 */
package com.fyber.ads.a.a;

import android.app.Activity;
import android.view.ViewGroup;

public interface c_2
{
    void a(final Activity activity);
    void a(ViewGroup container);
    void d();
}
