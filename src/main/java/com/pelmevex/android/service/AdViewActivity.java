/*
 * Shows the ad for the intent's adunit in a WebView, attaches the script bridge and records the
 * shown ad in the user profile. onCreate stores the activity in the static current field, so the
 * script-facing Events methods, which hold no reference to it, can still reach it. onDestroy
 * clears that field only if it still points to this activity. Every broadcast carries the ad's
 * zone name under adunit, the extra that PelmeVexInitializer's receiver reads.
 */
package com.pelmevex.android.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelmevex.android.PelmeVexSdk;
import com.pelmevex.android.ad.AbstractAd;
import com.pelmevex.android.ad.AdBroadcaster;
import com.pelmevex.android.service.ads.UserProfile;
import com.pelmevex.android.service.scripting.ScriptBridge;
import com.pelmevex.android.tracking.TrackerRegistry;

/**
 * Shows a ready ad's HTML in a WebView with the script bridge attached, records the shown ad in
 * the user profile, and reports ad-did-show, -click, -reward and -close.
 */
public class AdViewActivity extends Activity {
    /**
     * The activity that script calls act on; a newer onCreate overwrites it, and the onDestroy of
     * an older activity leaves the newer one in place.
     */
    private static AdViewActivity current;
    private AbstractAd ad;

    /** The script type ("pelmevex" namespace) that an ad's page calls to close and to reward. */
    public static class Events {
        public void close() {
            // Read once into a local, so the null check and the later finish see the same activity
            // even if current changes in between.
            final AdViewActivity activity = current;
            if (activity != null) {
                // Whatever thread calls close, finish runs on the activity's UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                });
            }
        }

        public void reward() {
            AdViewActivity activity = current;
            // The reward is reported only when the launching intent set socialrewards to true;
            // otherwise reward does nothing.
            if (activity != null && activity.getIntent().getBooleanExtra("socialrewards", false)) {
                TrackerRegistry.getInstance().trackEvent("OnAdRewarded", "", activity.ad);
                activity.send("ad-did-reward");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        // The ad comes from the adunit extra; every later step reads it, including send and
        // finish.
        ad = PelmeVexSdk.getAdController(getIntent().getStringExtra("adunit"));
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // file: URLs load inside the view (returning false). Any other URL counts as a
                // click and opens through ACTION_VIEW, and returning true keeps it out of the
                // WebView.
                if (url.startsWith("file:")) {
                    return false;
                }
                send("ad-did-click");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        });
        // The bridge is attached before the HTML is loaded.
        ScriptBridge.getInstance().attachWebView(webView);
        setContentView(webView);
        // the finished HTML (asset URLs local, script injected) is kept as the ad's type
        webView.loadDataWithBaseURL(getIntent().getStringExtra("url"), ad.getType(), "text/html", "UTF-8", null);

        UserProfile profile = new UserProfile(this);
        // Each show adds one profile entry; sendIfDue then decides whether the profile goes out
        // now.
        profile.addAd(ad.getZoneName(), ad.getOrderId(), ad.getLineItemId(), ad.getCrid());
        profile.sendIfDue();
        // ad-did-show is sent once the page load has started, not when it has finished.
        send("ad-did-show");
    }

    @Override
    public void finish() {
        super.finish();
        // Both a script close and any other finish pass through here, so each one notifies the ad,
        // tracks OnAdClosed and broadcasts ad-did-close.
        ad.notifyClose();
        TrackerRegistry.getInstance().trackEvent("OnAdClosed", "", ad);
        send("ad-did-close");
    }

    @Override
    protected void onDestroy() {
        // Clears the static field only if no newer AdViewActivity has replaced it.
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    private void send(String action) {
        Bundle extras = new Bundle();
        extras.putString("adunit", ad.getZoneName());
        AdBroadcaster.getInstance().sendBroadcast(this, action, extras);
    }
}
