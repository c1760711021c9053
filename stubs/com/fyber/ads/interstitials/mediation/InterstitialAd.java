// Stand-in for the ad SDK's interstitial base under the BaseAdapter family's names: maps them onto InterstitialMediationAdapter.
package com.fyber.ads.interstitials.mediation;

import android.content.Context;

import com.fyber.mediation.BaseAdapter;

public abstract class InterstitialAd<V extends BaseAdapter> extends InterstitialMediationAdapter<V> {
    protected InterstitialAd(V adapter) {
        super(adapter);
    }

    protected abstract void loadAd(Context context);

    @Override
    protected void requestAd(Context context) {
        loadAd(context);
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
