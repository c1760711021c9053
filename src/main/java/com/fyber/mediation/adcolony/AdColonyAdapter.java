/*
 * Reads the AdColony app id, zone id lists and client options from the server configuration, then
 * on the main thread passes them to a_2.a and builds the interstitial and rewarded video adapters
 * for whichever zone lists are non-empty. start reports success as soon as that work is posted, so
 * the two adapter getters return null until the posted task has run, and they stay null for a
 * format with no zones. Client options are parsed from a single string, and the value of
 * getUserId() is always passed to them. No banner adapter is offered.
 */
package com.fyber.mediation.adcolony;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.adcolony.sdk.a_2;
import com.adcolony.sdk.c_2;
import com.fyber.mediation.MediationAdapter;
import com.fyber.mediation.adcolony.interstitial.AdColonyInterstitial;
import com.fyber.mediation.rewardedvideo.AdColonyRewardedVideo;
import com.fyber.mediation.annotations.AdapterDefinition;
import com.fyber.utils.FyberLogger;
import com.fyber.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@AdapterDefinition(name = "AdColony", version = "3.2.1-r1",
        sdkFeatures = {"banners", "blended"}
        , apiVersion = 5)
public class AdColonyAdapter extends MediationAdapter {
    private static final String tag = AdColonyAdapter.class.getSimpleName();

    private AdColonyRewardedVideo videoAdapter;
    private AdColonyInterstitial interstitialAdapter;

    // Set by start only after the API level check passes; each may be empty, but neither is null
    // once set.
    private List<String> interstitialZoneIds;
    private List<String> rewardedZoneIds;

    // Bound to the main looper, so the SDK call and the adapter construction in start run on the
    // UI thread whatever thread start was called from.
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public com.fyber.ads.videos.mediation.RewardedVideoMediationAdapter getRewardedVideo() {
        return getVideoAdapter();
    }

    @Override
    public com.fyber.ads.interstitials.mediation.InterstitialMediationAdapter getInterstitial() {
        return getInterstitialAdapter();
    }

    @Override
    public boolean start(final Activity activity, Map<String, Object> serverInfo) {
        boolean started;
        // Devices below API level 14 fail at once, before any config is read, leaving both zone
        // lists unset.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            FyberLogger.error(tag, "AdColony requires Android Version 4.0.0\nThe mediation adapter will not be started");
            started = false;
        } else {
            FyberLogger.debug(tag, "Starting AdColony adapter");
            final String appId = getConfig(serverInfo, "app.id", String.class);
            interstitialZoneIds = loadZoneIds(serverInfo, "zone.ids.interstitial");
            rewardedZoneIds = loadZoneIds(serverInfo, "zone.ids.rewarded.video");
            final String clientOptions = getConfig(serverInfo, "client.options", String.class);
            // Defaults to false when the key is absent, and only the rewarded video adapter
            // receives it.
            final boolean withConfirmationDialog = getConfig(serverInfo, "with.confirmation.dialog", false, Boolean.class);

            // Rewarded zones come first, then interstitial ones; a zone listed under both keys
            // appears twice in the array passed on.
            final List<String> zoneIds = new ArrayList<String>();
            zoneIds.addAll(rewardedZoneIds);
            zoneIds.addAll(interstitialZoneIds);

            // With no zone of either kind, or no app id, start returns false and posts nothing, so
            // both adapter getters keep returning null.
            if (zoneIds.isEmpty()) {
                FyberLogger.error(tag, "At least one Zone ID must be provided! Adapter won't start.");
                started = false;
            } else if (StringUtils.isEmpty(appId)) {
                FyberLogger.error(tag, "App Id is not provided! Adapter won't start");
                started = false;
            } else {
                // start returns true before this runnable runs, so the adapters exist only after
                // the main thread has processed it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        a_2.a(activity, parseClientOptions(clientOptions), appId,
                                zoneIds.toArray(new String[zoneIds.size()]));


                        if (!interstitialZoneIds.isEmpty()) {
                            interstitialAdapter = new AdColonyInterstitial(AdColonyAdapter.this,
                                    interstitialZoneIds);
                        }

                        if (!rewardedZoneIds.isEmpty()) {
                            videoAdapter = new AdColonyRewardedVideo(AdColonyAdapter.this,
                                    rewardedZoneIds, withConfirmationDialog);
                        }
                    }
                });
                started = true;
            }
        }
        return started;
    }

    // reads the value between the first ':' and the first ',' and the part after the last ':'
    private c_2 parseClientOptions(String clientOptions) {
        c_2 options = new c_2();
        if (clientOptions != null) {
            // Example: "version:1.0,store:google" gives "1.0" here (indexes 8 to 11) and "google"
            // from the part after the last ':'. With no ',' or with a ',' before the first ':',
            // substring throws, the exception is caught, and options.a is skipped.
            try {
                options.a(clientOptions.substring(clientOptions.indexOf(':') + 1,
                        clientOptions.indexOf(',')));
            } catch (IndexOutOfBoundsException e) {
                // there are no options to set
            }

            try {
                // With no ':' at all the whole string is passed, and any exception is swallowed.
                options.c(clientOptions.substring(clientOptions.lastIndexOf(':') + 1));
            } catch (Exception e) {
            }
        }
        // Runs even when clientOptions is null, so options.b always receives getUserId().
        options.b(getUserId());
        return options;
    }

    @Override
    public String getName() {
        return "AdColony";
    }

    @Override
    public String getVersion() {
        return "3.2.1-r1";
    }

    public AdColonyRewardedVideo getVideoAdapter() {
        return videoAdapter;
    }

    public AdColonyInterstitial getInterstitialAdapter() {
        return interstitialAdapter;
    }

    @Override
    public com.fyber.ads.banners.mediation.BannerMediationAdapter<AdColonyAdapter> getBannerAdapter() {
        // Callers always get null here; this adapter builds no banner support.
        return null;
    }
    
    // Accepts the key either as a String[], dropping empty entries, or as one comma-separated
    // String, so "z1,z2" becomes [z1, z2]; with neither form an empty list is returned. The split
    // form is a fixed-size list from Arrays.asList.
    private List<String> loadZoneIds(Map<String, Object> serverInfo, String key) {
        List<String> zoneIds = new LinkedList<String>();
        String[] values = getConfig(serverInfo, key, String[].class);
        if (values != null) {
            for (String zoneId : values) {
                if (StringUtils.isNotEmpty(zoneId)) {
                    zoneIds.add(zoneId);
                }
            }
        } else {
            String zoneId = getConfig(serverInfo, key, String.class);
            if (StringUtils.isNotEmpty(zoneId)) {
                zoneIds = Arrays.asList(zoneId.split(","));
            }
        }

        FyberLogger.debug(getName(), "selected zone id: " + key + "; " + Arrays.toString(zoneIds.toArray()));
        return zoneIds;
    }
}
