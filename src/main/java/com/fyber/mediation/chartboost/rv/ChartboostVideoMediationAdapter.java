/*
 * Maps rewarded-video mediation calls onto one fixed Chartboost location. checkForAds sends its
 * result at once when a video is cached; otherwise it asks the SDK to cache one. The cached,
 * no-fill and load-error callbacks then report Success, NoVideoAvailable or Error. playVideo shows
 * only a cached video, and the starting, completed and closed callbacks pass playback events on.
 */
package com.fyber.mediation.chartboost.rv;

import android.app.Activity;
import android.content.Context;

import com.chartboost.sdk.Chartboost;
import com.fyber.ads.videos.mediation.RewardedVideoMediationAdapter;
import com.fyber.ads.videos.mediation.ValidationResult;
import com.fyber.mediation.chartboost.ChartboostMediationAdapter;
import com.fyber.utils.FyberLogger;

/**
 * Rewarded video adapter over one Chartboost location; the adapter's delegate passes the SDK's
 * callbacks on to it.
 */
public class ChartboostVideoMediationAdapter extends RewardedVideoMediationAdapter<ChartboostMediationAdapter> {
	private static final String TAG = ChartboostVideoMediationAdapter.class.getSimpleName();
	private static final String LOCATION = "fyber_rewarded_video";

	public ChartboostVideoMediationAdapter(ChartboostMediationAdapter adapter) {
		super(adapter);
	}

	@Override
	public void checkForAds(Context context) {
		// A cached video answers at once; otherwise the result comes from the cache callbacks.
		if (Chartboost.hasRewardedVideo(LOCATION)) {
			notifyValidationResult(ValidationResult.Success);
		} else {
			cacheVideo();
		}
	}

	@Override
	public void playVideo(Activity activity) {
		// Checked again at play time; without a cached video the failure goes out as a video
		// error, not as a validation result.
		if (Chartboost.hasRewardedVideo(LOCATION)) {
			Chartboost.showRewardedVideo(LOCATION);
		} else {
			FyberLogger.error(TAG, "No rewarded video cached, you have to request it first");
			notifyVideoError();
		}
	}

	public void cacheVideo() {
		Chartboost.cacheRewardedVideo(LOCATION);
	}

	public void onVideoCached() {
		notifyValidationResult(ValidationResult.Success);
	}

	public void onNoFill() {
		notifyValidationResult(ValidationResult.NoVideoAvailable);
	}

	public void onLoadError() {
		notifyValidationResult(ValidationResult.Error);
	}

	public void onVideoStarting() {
		notifyVideoStarted();
	}

	public void onVideoCompleted() {
		notifyVideoCompleted();
	}

	public void onVideoClosed() {
		notifyVideoClosed();
	}

	/**
	 * Clicks are only logged; no mediation event is sent for them.
	 */
	public void onVideoClicked() {
		FyberLogger.debug(TAG, "Rewarded video clicked.");
	}
}
