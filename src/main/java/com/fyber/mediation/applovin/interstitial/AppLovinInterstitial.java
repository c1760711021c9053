/*
 * Connects AppLovin interstitials to the mediation base class, with this object acting as its own
 * load, display and click listener. a(Context) uses the activity held from construction: an ad
 * that is already ready is reported at once through c(), otherwise the SDK's ad service loads one
 * and answers in adReceived or failedToReceiveAd. a(Activity) opens a dialog only for a ready ad,
 * and the SDK's display, hide and click callbacks then forward to the inherited e(), g() and f().
 */
package com.fyber.mediation.applovin.interstitial;

import android.app.Activity;
import android.content.Context;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.fyber.mediation.applovin.AppLovinAdapter;

import java.lang.ref.WeakReference;

/**
 * Implementation of the AppLovin interstitials
 */
public class AppLovinInterstitial extends com.fyber.ads.interstitials.c.a_2<AppLovinAdapter>
        implements AppLovinAdClickListener
        , AppLovinAdDisplayListener
        , AppLovinAdLoadListener {

    private final static String logTag = AppLovinInterstitial.class.getSimpleName();

    // The reference to the activity
    private final WeakReference<Activity> activityRef;

    /**
     * Shared by loading and showing, so both use the instance configured by the adapter.
     */
    private AppLovinSdk sdk;

    /**
     * Main constructor
     */
    public AppLovinInterstitial(AppLovinAdapter adapter, Activity activity, AppLovinSdk sdk) {
        super(adapter);
        this.activityRef = new WeakReference<Activity>(activity);
        this.sdk = sdk;
    }

    @Override
    public void a(final Activity context) {

        // Readiness is checked against the activity passed in here, not the one stored at
        // construction.
        if ( AppLovinInterstitialAd.isAdReadyToDisplay( context ) ) {
            AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create(sdk, context);
            // Listeners are attached before show() so the display, hide and click callbacks of
            // this dialog reach this object.
            dialog.setAdLoadListener(this);
            dialog.setAdDisplayListener(this);
            dialog.setAdClickListener(this);

            dialog.show();
        } else {
            c("Trying to show not available ad!");
        }
    }

    @Override
    protected void a(final Context context) {

        // Null once the activity has been garbage collected; no load is attempted then.
        Activity activity = activityRef.get();

        if (null != activity) {

            if( AppLovinInterstitialAd.isAdReadyToDisplay( activity ) ) {
                // Takes the same c() path as adReceived, so no network request is made when an ad
                // is already cached.
                c();
            } else {
                sdk.getAdService().loadNextAd( AppLovinAdSize.INTERSTITIAL, this);
            }
        } else {
            a("The activity reference is null");
        }
    }

    @Override
    public void adReceived(AppLovinAd ad) {
        com.fyber.utils.a_2.b(logTag, "AppLovin adReceived");
        c();
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        if ( 204 == errorCode ) {
            com.fyber.utils.a_2.b(logTag, "AppLovin failedToReceiveAd: No Fill");
            d();
            return;
        }
        a("AppLovin failedToReceiveAd with errorCode " + errorCode);
    }

    @Override
    public void adDisplayed(AppLovinAd ad) {
        com.fyber.utils.a_2.b(logTag, "AppLovin adDisplayed");
        e();
    }

    @Override
    public void adHidden(AppLovinAd ad) {
        com.fyber.utils.a_2.b(logTag, "AppLovin adHidden");
        g();
    }

    @Override
    public void adClicked(AppLovinAd ad) {
        com.fyber.utils.a_2.b(logTag, "AppLovin adClicked");
        f();
    }
}
