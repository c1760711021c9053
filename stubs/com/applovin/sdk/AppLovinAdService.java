// Stand-in for AppLovin's ad service: loads the next interstitial from the network's fill state, answering on the main thread.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {
    public void loadNextAd(AppLovinAdSize size, final AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (AppLovinSdk.fill) {
                    AppLovinSdk.loadedInterstitial = new AppLovinAd();
                    listener.adReceived(AppLovinSdk.loadedInterstitial);
                } else {
                    listener.failedToReceiveAd(204);
                }
            }
        });
    }
}
