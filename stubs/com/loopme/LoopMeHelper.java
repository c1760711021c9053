// Stand-in for LoopMe's helper: one interstitial per app key.
package com.loopme;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class LoopMeHelper {
    private static final Map<String, LoopMeInterstitial> instances = new HashMap<>();

    public static LoopMeInterstitial uniqueInterstitialInstance(Context context, String appKey) {
        LoopMeInterstitial interstitial = instances.get(appKey);
        if (interstitial == null) {
            interstitial = new LoopMeInterstitial(appKey);
            instances.put(appKey, interstitial);
        }
        return interstitial;
    }
}
