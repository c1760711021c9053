/*
 * Wraps a LoopMe interstitial as a mediation interstitial format. Every call that creates or loads
 * the instance is posted to the main looper. The first load creates the instance and later loads
 * reuse it, while each hide triggers a fresh creation and load so the next ad is prepared. SDK
 * listener callbacks are translated into the base class's notify methods.
 */
package com.fyber.mediation.loopme.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fyber.ads.interstitials.mediation.InterstitialAd;
import com.fyber.mediation.loopme.LoopMeAdapter;
import com.fyber.utils.Logger;
import com.fyber.utils.StringUtils;
import com.loopme.IntegrationType;
import com.loopme.LoopMeHelper;
import com.loopme.LoopMeInterstitial;
import com.loopme.common.LoopMeError;

import java.util.Map;

/**
 * Displays Interstitial Ads
 */
public class LoopMeInterstitialAd extends InterstitialAd<LoopMeAdapter> implements LoopMeInterstitial.Listener {

    private static final String TAG = LoopMeInterstitialAd.class.getSimpleName();

    private final String appKey;
    private LoopMeInterstitial interstitial;
    /**
     * Bound to the main looper, so creation and loading run on the main thread whatever thread
     * calls in.
     */
    private final Handler handler;
    /**
     * The application context, used for every later instance creation, including after a hide.
     */
    private Context context;

    public LoopMeInterstitialAd(final LoopMeAdapter adapter, Context context, String appKey) {
        super(adapter);
        handler = new Handler(Looper.getMainLooper());

        this.context = context.getApplicationContext();
        this.appKey = appKey;

        // The instance is still null at this point, so this call schedules creation followed by a
        // load.
        loadAd(context);
    }

    @Override
    protected void show(Activity activity) {
        Logger.debug(TAG, "show()");

        // A created instance that has not finished loading also counts as a show failure.
        if ((interstitial != null && interstitial.isReady())) {
            interstitial.show();
        } else {
            notifyShowFailure("Interstitial is not initialized ");
        }
    }

    @Override
    protected void loadAd(Context context) {
        // The first call creates and then loads; later calls only reload the existing instance.
        if (interstitial == null) {
            createInterstitial();
        } else {
            loadInterstitial();
        }
    }

    private void loadInterstitial() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                interstitial.load(IntegrationType.FYBER);
            }
        });
    }

    private void createInterstitial() {
        handler.post(new Runnable() {
            @Override
            public void run() {

                Map<String, Object> contextData = getContextData();
                // A placement id from context data wins; appKey is used only when that id is
                // missing or empty.
                String tpnPlacementId = (String) contextData.get("tpn_placement_id");
                if (StringUtils.isNullOrEmpty(tpnPlacementId)) {
                    Logger.warning(TAG, "No placement id found in context data, falling back to configs.");
                    tpnPlacementId = appKey;
                }

                if (StringUtils.isNullOrEmpty(tpnPlacementId)) {
                    Logger.error(TAG, "no_placement_id");
                    notifyLoadFailure("no_placement_id");
                } else {

                    // The instance is only assigned inside the posted runnable, so show can see
                    // null until it runs.
                    interstitial = LoopMeHelper.uniqueInterstitialInstance(context, tpnPlacementId);
                    if (interstitial != null) {
                        interstitial.setListener(LoopMeInterstitialAd.this);
                        loadInterstitial();
                    } else {
                        notifyLoadFailure("Interstitial is not ready");
                    }

                }
            }
        });
    }

    @Override
    public void onLoopMeInterstitialLoadSuccess(LoopMeInterstitial loopMeInterstitial) {
        notifyLoadSuccess();
    }

    @Override
    public void onLoopMeInterstitialLoadFail(LoopMeInterstitial loopMeInterstitial, LoopMeError loopMeError) {
        // Case-insensitive exact-text match: "no ads found" becomes a no-fill, and any other
        // message becomes a generic load failure.
        if (loopMeError.getMessage().equalsIgnoreCase("No ads found")) {
            notifyNoAdsAvailable();
        } else {
            notifyLoadFailure(loopMeError.getMessage());
        }
    }

    @Override
    public void onLoopMeInterstitialShow(LoopMeInterstitial loopMeInterstitial) {
        notifyShown();
    }

    @Override
    public void onLoopMeInterstitialHide(LoopMeInterstitial loopMeInterstitial) {
        notifyHidden();
        // Creates anew rather than just reloading, so the placement id is re-read from context
        // data for the next ad.
        createInterstitial();
    }

    @Override
    public void onLoopMeInterstitialClicked(LoopMeInterstitial loopMeInterstitial) {
        notifyClicked();
    }

    @Override
    public void onLoopMeInterstitialLeaveApp(LoopMeInterstitial loopMeInterstitial) {
        //NO-OP
    }

    @Override
    public void onLoopMeInterstitialVideoDidReachEnd(LoopMeInterstitial loopMeInterstitial) {
        //NO-OP
    }

    @Override
    public void onLoopMeInterstitialExpired(LoopMeInterstitial loopMeInterstitial) {
        //NO-OP
    }
}
