/*
 * PelmeVexVideoAdapter runs PelmeVex rewarded video, with callbacks forwarded from
 * PelmeVexAdapter. Loading is refused until onStarted marks the SDK started, and its outcome
 * returns through onAdLoaded or onAdFailed. Showing opens PelmeVexVideoHelperActivity, which calls
 * play. The played flag links the two: play sets it, and onAdLoaded clears it for the next ad.
 */
package com.fyber.mediation.pelmevex.rv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fyber.mediation.d_2;
import com.fyber.mediation.pelmevex.PelmeVexAdapter;
import com.pelmevex.android.api.PelmeVexApi;
import com.pelmevex.android.init.AdEventsListener;

import java.util.HashMap;
import java.util.Map;

public class PelmeVexVideoAdapter extends com.fyber.ads.videos.b.a_2<PelmeVexAdapter>
        implements AdEventsListener {

    public static final String TAG = PelmeVexVideoAdapter.class.getSimpleName();

    /**
     * The raw request parameters, passed whole to the helper activity under "key_configs".
     */
    private final HashMap<String, Object> configs;
    private String zone;
    /**
     * Set by play once show is requested and cleared by onAdLoaded, so each loaded ad is shown
     * only once.
     */
    private boolean played = false;
    /**
     * Becomes true only in onStarted, once the SDK has reported that it started.
     */
    private boolean started = false;

    public PelmeVexVideoAdapter(PelmeVexAdapter adapter, Map<String, Object> configs) {
        super(adapter);
        this.configs = (HashMap<String, Object>) configs;

        // PelmeVexAdapter checks this parameter before it builds this adapter, and the same zone
        // is used for every load and show.
        zone = d_2.a(configs, "SPPelmevexRescueZone",
                String.class);
    }

    @Override
    public void a(Context context) {
        com.fyber.utils.a_2.c(TAG, "Requesting video...");

        // A request before onStarted fails at once with Error and nothing is loaded, so the caller
        // has to ask again later.
        if(started){
            com.fyber.utils.a_2.c(TAG, "Loading video...");
            // The SDK config map comes from PelmeVexAdapter.getSdkConfig(), and the result arrives
            // later through onAdLoaded or onAdFailed.
            PelmeVexApi.getInstance().load(context, zone, a.getSdkConfig());

        }else{
            com.fyber.utils.a_2.a(TAG, "Pelmevex service didn't start yet. Try requesting for a video again in a while.");
            a(com.fyber.ads.videos.b.c_2.Error);
        }

    }

    @Override
    public void a(Activity activity) {
        com.fyber.utils.a_2.c(TAG, "Start video");
        // The helper activity does the actual show from its onResume by calling play.
        Intent intent = new Intent(activity, PelmeVexVideoHelperActivity.class);
        intent.putExtra("key_configs", this.configs);
        activity.startActivity(intent);
    }

    // Plays the loaded ad unless it is already playing
    void play(Activity activity){
        if(!isPlayed()){
            com.fyber.utils.a_2.c(TAG, "Starting playing the video");
            PelmeVexApi.getInstance().show(activity, zone);
            // Set after the show request, so the helper finishes on its next resume instead of
            // showing again.
            f();
            played = true;
        }
    }

    @Override
    public void onAdClosed(String message) {
        com.fyber.utils.a_2.c(TAG, "Video closed");
        g();
    }

    @Override
    public void onAdLoaded(String message) {
        com.fyber.utils.a_2.c(TAG, "Video loaded successfully");
        // Clearing the flag lets the next helper activity play this newly loaded ad.
        played = false;
        a(com.fyber.ads.videos.b.c_2.Success);
    }

    @Override
    public void onAdRewarded(String message) {
        com.fyber.utils.a_2.c(TAG, "Reward confirmation");
        e();

    }

    @Override
    public void onAdShown(String message) {
        com.fyber.utils.a_2.c(TAG, "Ad shown");

    }

    @Override
    public void onAdClicked(String message) {
        com.fyber.utils.a_2.c(TAG, "Ad clicked");

    }

    @Override
    public void onAdFailed(String message) {
        com.fyber.utils.a_2.c(TAG, "No video available");
        a(com.fyber.ads.videos.b.c_2.NoVideoAvailable);

    }

    @Override
    public void onStarted(String message) {
        started = true;
        com.fyber.utils.a_2.c(TAG, "Pelmevex Started with message: " + message);

    }

    public boolean isPlayed(){
        return played;
    }
}
