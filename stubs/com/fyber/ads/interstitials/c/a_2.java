// Stand-in for the ad SDK's interstitial base under its obfuscated names: a(Context) request, a(Activity) show, c/d/a(String) available/no fill/error, e/f/g shown/clicked/closed, c(String) show error.
package com.fyber.ads.interstitials.c;

import android.app.Activity;
import android.content.Context;

import com.fyber.ads.interstitials.mediation.InterstitialMediationAdapter;
import com.fyber.mediation.MediationAdapter;

public abstract class a_2<V extends MediationAdapter> extends InterstitialMediationAdapter<V> {
    protected a_2(V adapter) {
        super(adapter);
    }

    protected abstract void a(Context context);

    protected abstract void a(Activity activity);

    @Override
    protected void requestAd(Context context) {
        a(context);
    }

    @Override
    protected void show(Activity activity) {
        a(activity);
    }

    protected void c() {
        setAdAvailable();
    }

    protected void d() {
        setAdNotAvailable();
    }

    protected void a(String message) {
        setAdError(message);
    }

    protected void c(String message) {
        interstitialError(message);
    }

    protected void e() {
        interstitialShown();
    }

    protected void f() {
        interstitialClicked();
    }

    protected void g() {
        interstitialClosed();
    }
}
