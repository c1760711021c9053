// Stand-in for the Unity Ads SDK: after initialize, placements with fill are ready; show plays a ready placement to completion (and it is ready again while the fill lasts) or reports a show error, calling the listener on the main thread.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class UnityAds {
    /** Placements that have an ad to give; set by a test. */
    public static final Set<String> filledPlacements = new HashSet<>();

    public static String gameId;
    public static boolean debugMode;
    private static IUnityAdsListener listener;

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { SHOW_ERROR }

    public static String getVersion() {
        return "2.1.1";
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener) {
        UnityAds.gameId = gameId;
        UnityAds.listener = listener;
        post(new Runnable() {
            @Override
            public void run() {
                for (String placementId : filledPlacements) {
                    UnityAds.listener.onUnityAdsReady(placementId);
                }
            }
        });
    }

    public static boolean isReady(String placementId) {
        return listener != null && filledPlacements.contains(placementId);
    }

    /**
     * The activity is unused here; Unity Ads starts its ad screen from it.
     */
    public static void show(Activity activity, final String placementId) {
        final boolean ready = isReady(placementId);
        final IUnityAdsListener l = listener;
        if (l == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    l.onUnityAdsError(UnityAdsError.SHOW_ERROR, "Placement " + placementId + " is not ready");
                    return;
                }
                l.onUnityAdsStart(placementId);
                l.onUnityAdsFinish(placementId, FinishState.COMPLETED);
                if (filledPlacements.contains(placementId)) {
                    l.onUnityAdsReady(placementId);
                }
            }
        });
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
