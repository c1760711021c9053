// Stand-in for the ad SDK's banner view: a load fills it with a plain block of the chosen size and
// hands the listener a banner ad when the service has a banner on offer, else reports no ad.
package com.fyber.ads.a;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.fyber.Fyber;

public class c_2 extends FrameLayout {
    private e size;
    private b_2 listener;

    public c_2(Activity activity) { super(activity); }

    public c_2 a(e size) { this.size = size; return this; }

    public c_2 a(b_2 listener) { this.listener = listener; return this; }

    public void a() {
        Fyber.handler.post(new Runnable() {
            @Override public void run() {
                if (!Fyber.started || !Fyber.fill.contains(com.fyber.ads.b_2.BANNER)) {
                    listener.a(null, "No banner ad");
                    return;
                }
                float density = getResources().getDisplayMetrics().density;
                View ad = new View(getContext());
                ad.setBackgroundColor(Color.GRAY);
                addView(ad, new LayoutParams((int) (size.b().width * density), (int) (size.b().height * density)));
                listener.a(new a_2(size.a(), null, null));
            }
        });
    }

    public void b() { removeAllViews(); }
}
