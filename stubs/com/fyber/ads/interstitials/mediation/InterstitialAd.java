// Stand-in for the ad SDK's interstitial base under the BaseAdapter family's names: maps them onto InterstitialMediationAdapter.
package com.fyber.ads.interstitials.mediation;

import android.app.Activity;
import android.content.Context;

import com.fyber.mediation.BaseAdapter;

public abstract class InterstitialAd<V extends BaseAdapter> extends InterstitialMediationAdapter<V> {
    protected InterstitialAd(V adapter) {
        super(adapter);
    }

    protected abstract void loadAd(Context context);

    protected abstract void show2(Activity activity);

    @Override
    protected void requestAd(Context context) {
        loadAd(context);
    }

    @Override
    protected void show(Activity activity) {
        show2(activity);
    }

    protected void notifyLoadSuccess() {
        setAdAvailable();
    }

    protected void notifyNoAdsAvailable() {
        setAdNotAvailable();
    }

    protected void notifyLoadFailure(String message) {
        setAdError(message);
    }

    protected void notifyShown() {
        interstitialShown();
    }

    protected void notifyClicked() {
        interstitialClicked();
    }

    protected void notifyHidden() {
        interstitialClosed();
    }

    protected void notifyShowFailure(String message) {
        interstitialError(message);
    }
}
