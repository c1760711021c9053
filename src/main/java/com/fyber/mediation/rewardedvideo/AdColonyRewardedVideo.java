/*
 * Requests AdColony rewarded video ads one zone at a time and shows a filled ad when asked.
 * a(Context) registers a RewardListener and asks for the first zone not yet marked as failed.
 * AdListener stores the filled ad in the ad field, clears it on close or no-fill, and records
 * no-fill zones in requestedZones. a(Activity) shows the stored ad only when it is present and
 * ad.e() is false; otherwise it logs and calls h(). A request must therefore come before
 * a(Activity), and the zone rotation moves forward only across successive a(Context) calls.
 */
package com.fyber.mediation.rewardedvideo;

import android.app.Activity;
import android.content.Context;

import com.adcolony.sdk.b_2;
import com.adcolony.sdk.g;
import com.adcolony.sdk.h;
import com.adcolony.sdk.k;
import com.adcolony.sdk.l;
import com.adcolony.sdk.m;
import com.fyber.ads.videos.b.a_2;
import com.fyber.ads.videos.b.c_2;
import com.fyber.mediation.adcolony.AdColonyAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * AdColonyRewardedVideo requests and shows AdColony rewarded video ads, trying the configured
 * zones one after another.
 */
public class AdColonyRewardedVideo extends a_2<AdColonyAdapter> {

    private Boolean withConfirmationDialog;
    /**
     * Configured zones in the order they are tried, stored as the constructor received them.
     */
    private List<String> zoneIds;
    /**
     * Zones that reported no fill since the last reset; requestNextZone compares it against
     * zoneIds by size and by membership.
     */
    private List<String> requestedZones;
    private g ad;
    private h listener;

    private static String TAG = AdColonyRewardedVideo.class.getSimpleName();

    /**
     * Installs a new RewardListener on every call before requesting, then asks for exactly one
     * zone.
     */
    @Override public void a(Context unusedContext) {
        com.adcolony.sdk.a_2.a(new RewardListener());

        requestNextZone();
    }

    @Override public void a(Activity activity) {
        // Showing needs an earlier fill: ad is set only by the fill callback and is reset to null
        // on close and on no-fill.
        if (ad == null) {
            com.fyber.utils.a_2.d(TAG, "Ad is null, you have to request it first");
            h();
        }
        else if (ad.e()) {
            com.fyber.utils.a_2.d(TAG, "Ad has expired. You have to request for an ad again");
            h();
        }
        else {
            ad.a();
        }
    }

    public AdColonyRewardedVideo(AdColonyAdapter adapter, List<String> zoneIds, boolean withConfirmationDialog) {
        super(adapter);
        this.zoneIds = zoneIds;
        this.requestedZones = new ArrayList<>();
        this.withConfirmationDialog = withConfirmationDialog;
    }

    /**
     * Creates the AdListener lazily, so every request reuses the same listener instance.
     */
    private h getListener() {
        if (listener == null) {
            listener = new AdListener();
        }
        return listener;
    }

    // Requests the first zone not tried yet; starts over once every zone has been tried
    private void requestNextZone() {
        // Example: with zones [A, B, C] all reported as no fill, 3 == 3, so the list is cleared
        // and A is requested next. With an empty zoneIds, both sizes are 0 and the loop requests
        // nothing.
        if (requestedZones.size() == zoneIds.size()) {
            requestedZones.clear();
        }

        for (String zoneId : zoneIds) {
            if (! requestedZones.contains(zoneId)) {
                // Only one request is made per call; a no-fill marks the zone but does not trigger
                // another request here.
                requestAd(zoneId);
                break;
            }
        }
    }

    private void requestAd(String zoneId) {
        com.fyber.utils.a_2.b(TAG, "Got zone id for rewarded video: " + zoneId);

        b_2 options = new b_2();
        // The same withConfirmationDialog flag is passed to both option setters.
        options.a(withConfirmationDialog).b(withConfirmationDialog);

        com.adcolony.sdk.a_2.a(zoneId, getListener(), options);
    }

    class AdListener extends h { // Listener for this video ad

        @Override
        public void a(g ad) {
            // Ad passed back in request filled callback, ad can now be shown
            AdColonyRewardedVideo.this.a(c_2.Success);
            AdColonyRewardedVideo.this.ad = ad;
        }

        @Override
        public void f(g ad) {

        }

        @Override
        public void e(g ad) {

        }

        @Override
        public void d(g ad) {

        }

        @Override
        public void b(g ad) {
            // Ad started
            com.fyber.utils.a_2.b(TAG, "VIDEO STARTED");
            AdColonyRewardedVideo.this.f();
        }

        @Override
        public void c(g ad) {
            // Ad closed
            com.fyber.utils.a_2.b(TAG, "VIDEO CLOSED");
            AdColonyRewardedVideo.this.g();
            // Clearing the ad means a later a(Activity) takes the null branch until a new fill
            // arrives.
            AdColonyRewardedVideo.this.ad = null;
        }

        @Override
        public void a(m zone) {
            AdColonyRewardedVideo.this.a(c_2.NoVideoAvailable);
            AdColonyRewardedVideo.this.ad = null;
            // Records the zone named by the callback so that the next requestNextZone call skips
            // it.
            AdColonyRewardedVideo.this.requestedZones.add(zone.a());
        }

        @Override
        public void a(g ad, String productId, int engagementType) {
        }
    }

    class RewardListener implements l {
        @Override
        public void a(k reward) {
            // e() runs only when reward.b() is true; the log line below runs either way.
            if (reward.b()) {
                AdColonyRewardedVideo.this.e();
            }

            com.fyber.utils.a_2.b(TAG, "Reward callback from AdColony:\nsuccess: " + reward.b() + " amount: " + reward.a());
        }
    }
}
