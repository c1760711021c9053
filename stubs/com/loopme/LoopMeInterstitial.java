// Stand-in for a LoopMe interstitial: loads from the network's fill state and shows the ad as watched to the end and hidden, calling the listener on the main thread.
package com.loopme;

import android.os.Handler;
import android.os.Looper;

import com.loopme.common.LoopMeError;

import java.util.HashSet;
import java.util.Set;

public class LoopMeInterstitial {
    /** App keys that have an ad to give; set by a test. */
    public static final Set<String> filledAppKeys = new HashSet<>();

    private final String appKey;
    private Listener listener;
    private boolean ready;

    LoopMeInterstitial(String appKey) {
        this.appKey = appKey;
    }

    public void setListener(Listener listener) { this.listener = listener; }

    public boolean isReady() { return ready; }

    public void load(IntegrationType integrationType) {
        post(new Runnable() {
            @Override
            public void run() {
                ready = filledAppKeys.contains(appKey);
                if (ready) {
                    listener.onLoopMeInterstitialLoadSuccess(LoopMeInterstitial.this);
                } else {
                    listener.onLoopMeInterstitialLoadFail(LoopMeInterstitial.this, new LoopMeError("No ads found"));
                }
            }
        });
    }

    public void show() {
        if (!ready) {
            return;
        }
        ready = false;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onLoopMeInterstitialShow(LoopMeInterstitial.this);
                listener.onLoopMeInterstitialVideoDidReachEnd(LoopMeInterstitial.this);
                listener.onLoopMeInterstitialHide(LoopMeInterstitial.this);
            }
        });
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public interface Listener {
        void onLoopMeInterstitialLoadSuccess(LoopMeInterstitial interstitial);
        void onLoopMeInterstitialLoadFail(LoopMeInterstitial interstitial, LoopMeError error);
        void onLoopMeInterstitialShow(LoopMeInterstitial interstitial);
        void onLoopMeInterstitialHide(LoopMeInterstitial interstitial);
        void onLoopMeInterstitialClicked(LoopMeInterstitial interstitial);
        void onLoopMeInterstitialLeaveApp(LoopMeInterstitial interstitial);
        void onLoopMeInterstitialVideoDidReachEnd(LoopMeInterstitial interstitial);
        void onLoopMeInterstitialExpired(LoopMeInterstitial interstitial);
    }
}
