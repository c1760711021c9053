// Stand-in for AppLovin's rewarded interstitial: preloads from the network's fill state and plays the ad as watched to the end with the reward verified, calling the listeners on the main thread.
package com.applovin.adview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.Collections;

/**
 * preload fills only when AppLovinSdk.fill is set, and show, unlike the SDK's video that the user
 * may skip, fires every callback in one main-thread task, always fully watched with the reward
 * verified.
 */
public class AppLovinIncentivizedInterstitial {
    public String userIdentifier;
    private AppLovinAd ad;

    public static AppLovinIncentivizedInterstitial create(Activity activity) {
        return new AppLovinIncentivizedInterstitial();
    }

    public void setUserIdentifier(String userId) { userIdentifier = userId; }

    public boolean isAdReadyToDisplay() { return ad != null; }

    public void preload(final AppLovinAdLoadListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (AppLovinSdk.fill) {
                    ad = new AppLovinAd();
                    listener.adReceived(ad);
                } else {
                    listener.failedToReceiveAd(204);
                }
            }
        });
    }

    public void show(Activity activity, final AppLovinAdRewardListener reward,
            final AppLovinAdVideoPlaybackListener playback, final AppLovinAdDisplayListener display) {
        final AppLovinAd shown = ad;
        if (shown == null) {
            return;
        }
        ad = null;
        post(new Runnable() {
            @Override
            public void run() {
                display.adDisplayed(shown);
                playback.videoPlaybackBegan(shown);
                reward.userRewardVerified(shown, Collections.<String, String>emptyMap());
                playback.videoPlaybackEnded(shown, 100, true);
                display.adHidden(shown);
            }
        });
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
