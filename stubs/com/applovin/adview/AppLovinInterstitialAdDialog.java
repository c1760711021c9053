// Stand-in for AppLovin's interstitial dialog: shows the loaded interstitial as seen through to its close, calling the display listener on the main thread.
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAdDialog {
    private AppLovinAdDisplayListener displayListener;

    /**
     * The load and click listeners are dropped here, whereas AppLovin calls them.
     */
    public void setAdLoadListener(AppLovinAdLoadListener listener) {}
    public void setAdClickListener(AppLovinAdClickListener listener) {}
    public void setAdDisplayListener(AppLovinAdDisplayListener listener) { displayListener = listener; }

    public void show() {
        final AppLovinAd ad = AppLovinSdk.loadedInterstitial;
        if (ad == null) {
            return;
        }
        AppLovinSdk.loadedInterstitial = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                displayListener.adDisplayed(ad);
                displayListener.adHidden(ad);
            }
        });
    }
}
