// Stand-in for the ad SDK's interstitial adapter base: the host requests (with its context data) and shows, and keeps what the adapter reports.
package com.fyber.ads.interstitials.mediation;

import android.app.Activity;
import android.content.Context;

import com.fyber.mediation.MediationAdapter;
import com.fyber.mediation.request.MediationRequestContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class InterstitialMediationAdapter<V extends MediationAdapter> {
    /** What the adapter reported to the SDK, in order: available, no_fill, request_error:msg, shown, clicked, closed, show_error:msg. */
    public final List<String> reported = new ArrayList<>();
    private Map<String, Object> contextData = new HashMap<>();

    protected InterstitialMediationAdapter(V adapter) {
    }

    /** The host's request; the request context's values are this request's context data. */
    public void request(Context context, MediationRequestContext requestContext) {
        this.contextData = requestContext.getValues();
        requestAd(context);
    }

    /** The host's show call. */
    public void showAd(Activity activity) {
        show(activity);
    }

    protected abstract void requestAd(Context context);

    protected abstract void show(Activity activity);

    protected Map<String, Object> getContextData() {
        return contextData;
    }

    protected void setAdAvailable() {
        reported.add("available");
    }

    protected void setAdNotAvailable() {
        reported.add("no_fill");
    }

    protected void setAdError(String message) {
        reported.add("request_error:" + message);
    }

    protected void interstitialShown() {
        reported.add("shown");
    }

    protected void interstitialClicked() {
        reported.add("clicked");
    }

    protected void interstitialClosed() {
        reported.add("closed");
    }

    protected void interstitialError(String message) {
        reported.add("show_error:" + message);
    }
}
