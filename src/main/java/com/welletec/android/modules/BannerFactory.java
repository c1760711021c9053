/*
 * Builds the banner view for an activity, picking one of two sizes from the height of the
 * activity's window.
 */
package com.welletec.android.modules;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;

final class BannerFactory {

    static com.fyber.ads.a.c_2 create(Activity activity) {
        return new com.fyber.ads.a.c_2(activity).a(chooseBannerSize(activity.getWindow()));
    }

    private static com.fyber.ads.a.e chooseBannerSize(Window window) {
        View root = window.getDecorView();

        // windows shorter than 720dp get the first size
        Display d = window.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        d.getMetrics(dm);
        final int PIXEL_THRESHOLD_720P = 720;
        // The threshold in pixels: at density 2.0 it is 1440, so a 1280-pixel window takes the
        // first size and a 1920-pixel one the second. Before layout the decor height is 0, which
        // also selects the first size.
        float pixelHeight = PIXEL_THRESHOLD_720P * dm.density;

        if (pixelHeight > root.getHeight()) {
            return com.fyber.mediation.g.a.d_2.a;
        } else {
            return com.fyber.mediation.g.a.d_2.b;
        }
    }

}
