/*
 * Adapts an AppLovin incentivized interstitial to the rewarded-video mediation contract. The
 * constructor creates the interstitial, tags it with the user id and starts a preload, with this
 * object as the load listener. playVideo shows the ad with this object as the display, playback
 * and reward listener, so all callbacks land here. Reward verification and full-watch flags
 * gathered during playback decide in adHidden whether completion is reported, after which the
 * flags are cleared and the next ad is preloaded.
 */
package com.fyber.mediation.applovin.rv;

import android.app.Activity;
import android.content.Context;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.fyber.ads.videos.mediation.RewardedVideoMediationAdapter;
import com.fyber.ads.videos.mediation.ValidationResult;
import com.fyber.mediation.applovin.AppLovinAdapter;
import com.fyber.utils.FyberLogger;

import java.util.Map;

public class AppLovinIncentivizedAdapter
		extends RewardedVideoMediationAdapter<AppLovinAdapter>
		implements AppLovinAdDisplayListener, AppLovinAdLoadListener, AppLovinAdRewardListener,
		AppLovinAdVideoPlaybackListener {

	private static final String TAG = AppLovinIncentivizedAdapter.class.getSimpleName();
	/**
	 * Set only by userRewardVerified and cleared by the other reward outcomes; read together with
	 * videoFullyWatched when the ad is hidden.
	 */
	private boolean rewardVerified = false;
	private boolean videoFullyWatched = false;
	private AppLovinIncentivizedInterstitial incentivizedInterstitial;

	public AppLovinIncentivizedAdapter(AppLovinAdapter adapter, Activity activity, String userId) {
		super(adapter);
		incentivizedInterstitial = AppLovinIncentivizedInterstitial.create(activity);
		incentivizedInterstitial.setUserIdentifier(userId);
		preloadAd();
	}

	@Override
	public void checkForAds(Context context) {
		notifyValidationResult(incentivizedInterstitial.isAdReadyToDisplay()
				? ValidationResult.Success : ValidationResult.NoVideoAvailable);
		// Flags are reset after reporting readiness so a new play cycle starts from false.
		rewardVerified = false;
		videoFullyWatched = false;
	}

	@Override
	public void playVideo(Activity activity) {
		if (incentivizedInterstitial.isAdReadyToDisplay()) {
			incentivizedInterstitial.show(activity, this, this, this);
			// Started is reported right after show is called, not from videoPlaybackBegan, which
			// is empty.
			notifyVideoStarted();
		} else {
			notifyVideoError();
		}
	}

	@Override
	public void userOverQuota(AppLovinAd ad, Map map) {
		rewardVerified = false;
	}

	@Override
	public void userRewardRejected(AppLovinAd ad, Map map) {
		rewardVerified = false;
	}

	@Override
	public void userRewardVerified(AppLovinAd ad, Map map) {
		rewardVerified = true;
	}

	@Override
	public void validationRequestFailed(AppLovinAd ad, int errorCode) {
		rewardVerified = false;
	}

	@Override
	public void userDeclinedToViewAd(AppLovinAd ad) {
		// Declining closes without completion and without a preload, so the already loaded ad
		// stays in place.
		notifyVideoClosed();
	}

	@Override
	public void videoPlaybackBegan(AppLovinAd ad) {
	}

	@Override
	public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
		// Overwritten on every playback end; percentViewed is ignored and only the SDK's own
		// fullyWatched verdict counts.
		this.videoFullyWatched = fullyWatched;
	}

	@Override
	public void adDisplayed(AppLovinAd ad) {
	}

	@Override
	public void adHidden(AppLovinAd ad) {
		// Completion counts only when the reward was verified and the video was watched to the end
		if (rewardVerified && videoFullyWatched) {
			notifyVideoCompleted();
		}
		rewardVerified = false;
		videoFullyWatched = false;
		// Preload is requested before close is reported so the next ad starts loading as soon as
		// this one is gone.
		preloadAd();
		notifyVideoClosed();
	}

	void preloadAd() {
		incentivizedInterstitial.preload(this);
	}

	@Override
	public void adReceived(AppLovinAd ad) {
		FyberLogger.debug(TAG, "Load listener: ad received");
	}

	@Override
	public void failedToReceiveAd(int errorCode) {
		// 204 means no fill
		if (errorCode == 204) {
			FyberLogger.debug(TAG, "Load listener: no fill");
		} else {
			FyberLogger.debug(TAG, "Load listener: error");
			notifyValidationResult(ValidationResult.Error);
		}
	}

}
