package com.fyber.mediation.pelmevex.rv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fyber.mediation.d_2;
import com.pelmevex.android.api.PelmeVexApi;
import com.pelmevex.android.init.AdEventsListener;

import java.util.HashMap;
import java.util.Map;

public class a_2 extends com.fyber.ads.videos.b.a_2<com.fyber.mediation.pelmevex.a_2>
        implements AdEventsListener {

    public static final String d = a_2.class.getSimpleName();

    private final HashMap<String, Object> h;
    private String e;
    /**
     * Set once playback starts and cleared when a new video loads. This stops a resume from
     * replaying the same ad.
     */
    private boolean f = false;
    /**
     * Set by the SDK start callback and never reset afterwards.
     */
    private boolean g = false;

    public a_2(com.fyber.mediation.pelmevex.a_2 adapter, Map<String, Object> configs) {
        super(adapter);
        this.h = (HashMap<String, Object>) configs;

        // The rescue zone serves as the zone for both loading and showing.
        e = d_2.a(configs, "SPPelmevexRescueZone",
                String.class);
    }

    @Override
    public void a(Context requestContext) {
        final Context context = requestContext;
        com.fyber.utils.a_2.c(d, "Requesting video...");

        // Requests made before the SDK start callback fail at once with Error. They are not
        // queued.
        if(g){
            com.fyber.utils.a_2.c(d, "Loading video...");
            PelmeVexApi.getInstance().load(context, e, ((com.fyber.mediation.pelmevex.a_2) a).h());

        }else{
            com.fyber.utils.a_2.a(d, "Pelmevex service didn't start yet. Try requesting for a video again in a while.");
            a(com.fyber.ads.videos.b.c_2.Error);
        }

    }

    @Override
    public void a(Activity activity) {
        com.fyber.utils.a_2.c(d, "Start video");
        Intent intent = new Intent(activity, PelmeVexVideoHelperActivity.class);
        intent.putExtra("key_configs", this.h);
        activity.startActivity(intent);
    }

    // Plays the loaded ad unless it is already playing
    void b(Activity activity){
        if(!a()){
            com.fyber.utils.a_2.c(d, "Starting playing the video");
            PelmeVexApi.getInstance().show(activity, e);
            // The flag is set after the play call, so each later onResume of the helper finishes
            // instead of playing again.
            f();
            f = true;
        }
    }

    @Override
    public void onAdClosed(String message) {
        com.fyber.utils.a_2.c(d, "Video closed");
        g();
    }

    @Override
    public void onAdLoaded(String message) {
        com.fyber.utils.a_2.c(d, "Video loaded successfully");
        // Cleared so that the next helper launch plays the newly loaded video.
        f = false;
        a(com.fyber.ads.videos.b.c_2.Success);
    }

    @Override
    public void onAdRewarded(String message) {
        com.fyber.utils.a_2.c(d, "Reward confirmation");
        e();

    }

    @Override
    public void onAdShown(String message) {
        com.fyber.utils.a_2.c(d, "Ad shown");

    }

    @Override
    public void onAdClicked(String message) {
        com.fyber.utils.a_2.c(d, "Ad clicked");

    }

    @Override
    public void onAdFailed(String message) {
        com.fyber.utils.a_2.c(d, "No video available");
        a(com.fyber.ads.videos.b.c_2.NoVideoAvailable);

    }

    @Override
    public void onStarted(String message) {
        g = true;
        com.fyber.utils.a_2.c(d, "Pelmevex Started with message: " + message);

    }

    public boolean a(){
        return f;
    }
}
