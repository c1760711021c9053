/*
 * Maps interstitial mediation calls onto one fixed Chartboost location. requestAd reports
 * availability at once when the SDK holds a cached interstitial; otherwise it starts caching and
 * waits for the cached, no-fill or error callback. show plays only a cached interstitial. The
 * showing flag, set by the shown callback, lets at most one close through for each show.
 */
package com.fyber.mediation.chartboost.interstitial;

import android.app.Activity;
import android.content.Context;

import com.chartboost.sdk.Chartboost;
import com.fyber.ads.interstitials.mediation.InterstitialMediationAdapter;
import com.fyber.mediation.chartboost.ChartboostMediationAdapter;
import com.fyber.utils.FyberLogger;

/**
 * Interstitial adapter over one Chartboost location; the adapter's delegate passes the SDK's
 * callbacks on to it.
 */
public class ChartboostInterstitialMediationAdapter extends InterstitialMediationAdapter<ChartboostMediationAdapter> {
	private static final String TAG = ChartboostInterstitialMediationAdapter.class.getSimpleName();
	/**
	 * Requests, shows and caching all use this single location, so the availability check and the
	 * show refer to the same cached ad.
	 */
	private static final String LOCATION = "fyber_interstitial";
	private boolean showing;

	public ChartboostInterstitialMediationAdapter(ChartboostMediationAdapter adapter) {
		super(adapter);
	}

	@Override
	protected void requestAd(Context context) {
		if (Chartboost.hasInterstitial(LOCATION)) {
			setAdAvailable();
		} else {
			cacheInterstitial();
		}
	}

	@Override
	protected void show(Activity activity) {
		if (Chartboost.hasInterstitial(LOCATION)) {
			Chartboost.showInterstitial(LOCATION);
		} else {
			FyberLogger.error(TAG, "No interstitial cached, you have to request it first");
			// Reported as an interstitial error on the show path, not as a failed request.
			interstitialError("No Ad Available");
		}
	}

	public void cacheInterstitial() {
		Chartboost.cacheInterstitial(LOCATION);
	}

	public void onInterstitialCached() {
		setAdAvailable();
	}

	public void onInterstitialNoFill() {
		setAdNotAvailable();
	}

	public void onInterstitialError(String error) {
		setAdError(error);
	}

	public void onInterstitialShown() {
		showing = true;
		interstitialShown();
	}

	public void onInterstitialClicked() {
		interstitialClicked();
	}

	// Chartboost may both close and dismiss one interstitial; only the first is passed on.
	public void onInterstitialClosed() {
		if (showing) {
			showing = false;
			interstitialClosed();
		}
	}
}
