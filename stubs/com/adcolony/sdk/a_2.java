// Stand-in for the AdColony SDK's entry (obfuscated names kept): keeps the configured app and zones and answers zone requests from its own fill state, calling the listener on the main thread as AdColony does.
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class a_2 {
    /** Zones that have an ad to give, and the reward each rewarded zone pays; set by a test. */
    public static final Set<String> filledZones = new HashSet<>();
    public static final Map<String, Integer> rewards = new HashMap<>();

    /** What the app configured. */
    public static String appId;
    public static c_2 appOptions;
    public static final List<String> zones = new ArrayList<>();
    static l rewardListener;

    /** configure */
    public static void a(Activity activity, c_2 options, String appId, String[] zoneIds) {
        a_2.appId = appId;
        appOptions = options;
        zones.clear();
        zones.addAll(Arrays.asList(zoneIds));
    }

    /** reward listener */
    public static void a(l listener) {
        rewardListener = listener;
    }

    /** request an interstitial */
    public static void a(String zoneId, h listener) {
        a(zoneId, listener, null);
    }

    /** request an interstitial with ad options */
    public static void a(final String zoneId, final h listener, b_2 options) {
        post(new Runnable() {
            @Override
            public void run() {
                if (appId != null && zones.contains(zoneId) && filledZones.contains(zoneId)) {
                    listener.a(new g(zoneId, listener));
                } else {
                    listener.a(new m(zoneId));
                }
            }
        });
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
