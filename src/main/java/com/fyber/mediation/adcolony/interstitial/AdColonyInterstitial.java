/*
 * Serves AdColony interstitials by cycling through configured zone ids: requestAd picks a zone and
 * calls a_2.a with it and one shared listener, and the listener callbacks store or clear the ad
 * and report availability, display, click and close to the base class. A zone whose request fails
 * is recorded as used, so the next request tries the next zone, and the record resets once every
 * zone has failed. show starts the ad and arms a timeout that the shown callback cancels.
 */
package com.fyber.mediation.adcolony.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adcolony.sdk.a_2;
import com.adcolony.sdk.g;
import com.adcolony.sdk.h;
import com.adcolony.sdk.m;
import com.fyber.ads.interstitials.mediation.InterstitialMediationAdapter;
import com.fyber.mediation.adcolony.AdColonyAdapter;
import com.fyber.utils.FyberLogger;
import com.fyber.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class AdColonyInterstitial extends InterstitialMediationAdapter<AdColonyAdapter> {
    private static String tag = AdColonyInterstitial.class.getSimpleName();

    // 3 second timeout for showing an advertisement
    private static long displayTimeoutMs = 3000;

    private List<String> zoneIds;
    /**
     * Zones reported by the failure callback; emptied by requestAd once it holds as many entries
     * as zoneIds.
     */
    private List<String> usedZoneIds;
    /**
     * Set by the load callback and cleared on failure and on close, so a new request is needed
     * after each display.
     */
    private g ad;
    private h adListener;
    private Handler handler = new Handler(Looper.getMainLooper());

    public AdColonyInterstitial(AdColonyAdapter mediationAdapter, List<String> zoneIds) {
        super(mediationAdapter);
        this.zoneIds = zoneIds;
        usedZoneIds = new ArrayList<String>();
    }

    @Override
    protected void show(Activity activity) {
        if (ad == null) {
            FyberLogger.error(tag, "Ad is null, you have to request it first");
            interstitialError("No Video Available");
        } else if (ad.e()) {
            FyberLogger.error(tag, "Ad has expired. You have to request for an ad again");
            interstitialError("No Video Available");
        } else {
            ad.a();
            // If callback b(g) does not arrive within displayTimeoutMs, ShowTimeout runs, calls
            // ad.b() and reports an error.
            handler.postDelayed(new ShowTimeout(), displayTimeoutMs);
        }
    }

    @Override
    protected void requestAd(Context context) {
        // Example: with zones [z1, z2] and both requests failed, usedZoneIds is [z1, z2]; the
        // sizes match, it is emptied, and z1 is tried again.
        if (usedZoneIds.size() == zoneIds.size()) {
            usedZoneIds.clear();
        }
        String currentZone = getPlacementId();
        // A null zone has already set the no_placement_id error, so no request is made.
        if (currentZone != null) {
            FyberLogger.debug(getClass().getSimpleName(), "Got zone id for interstitials: " + currentZone);
            a_2.a(currentZone, getAdListener());
        }
    }

    private String getPlacementId() {
        // A placement id from the context data takes priority over the configured zones and is not
        // checked against usedZoneIds.
        String zoneId = (String) getContextData().get("tpn_placement_id");
        if (StringUtils.isEmpty(zoneId)) {
            zoneId = getNextZoneId();
            if (StringUtils.isNotEmpty(zoneId)) {
                FyberLogger.info(tag, "No placement id found in context data, falling back to configs.");
            } else {
                setAdError("no_placement_id");
                FyberLogger.error(tag, "Ad request failed because there is no placement id to use in the ad request.");
                zoneId = null;
            }
        }
        return zoneId;
    }

    private String getNextZoneId() {
        String zoneId = null;
        // Picks the first configured zone, in configuration order, that is not yet used; returns
        // null when every zone is used.
        for (String zone : zoneIds) {
            if (!usedZoneIds.contains(zone)) {
                zoneId = zone;
                break;
            }
        }
        return zoneId;
    }

    private h getAdListener() {
        // Created on first use and then reused, so every request shares one listener bound to this
        // instance.
        if (adListener == null) {
            adListener = new AdListener();
        }
        return adListener;
    }

    private class ShowTimeout implements Runnable {
        @Override
        public void run() {
            ad.b();
            String reason = "Displaying the ad was cancelled after waiting " + displayTimeoutMs +
                    "ms for the ad to open.";
            interstitialError(reason);
            FyberLogger.error(tag, reason);
        }
    }

    private class AdListener extends h {
        @Override
        public void a(g ad) {
            setAdAvailable();
            AdColonyInterstitial.this.ad = ad;
        }

        @Override
        public void a(m zone) {
            setAdNotAvailable();
            AdColonyInterstitial.this.ad = null;
            usedZoneIds.add(zone.a());
        }

        @Override
        public void b(g ad) {
            // Removes every pending message on this handler, which cancels the ShowTimeout posted
            // by show.
            handler.removeCallbacksAndMessages(null);
            interstitialShown();
        }

        @Override
        public void c(g ad) {
            interstitialClosed();
            AdColonyInterstitial.this.ad = null;
        }

        @Override
        public void a(g ad, String productId, int engagementType) {
        }

        @Override
        public void d(g ad) {
        }

        @Override
        public void e(g ad) {
        }

        @Override
        public void f(g ad) {
            interstitialClicked();
        }
    }
}
