/*
 * Starts the Chartboost SDK from mediation config and routes its callbacks to an interstitial
 * adapter and a rewarded-video adapter. startAdapter checks that AppId and AppSignature are
 * present, then posts all SDK setup to the main thread, creating both sub-adapters there. The
 * inner delegate turns Chartboost events into calls on those sub-adapters and, once the SDK
 * reports initialization, precaches each ad type its config flag allows after a 1500 ms delay.
 * Until the posted setup has run, both sub-adapter getters return null.
 */
package com.fyber.mediation.chartboost;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.fyber.SdkInfo;
import com.fyber.ads.banners.mediation.BannerMediationAdapter;
import com.fyber.ads.interstitials.mediation.InterstitialMediationAdapter;
import com.fyber.ads.videos.mediation.RewardedVideoMediationAdapter;
import com.fyber.mediation.MediationAdapter;
import com.fyber.mediation.annotations.AdapterDefinition;
import com.fyber.mediation.chartboost.interstitial.ChartboostInterstitialMediationAdapter;
import com.fyber.mediation.chartboost.lifecycle.ChartboostActivityLifecycleCallbacks;
import com.fyber.mediation.chartboost.rv.ChartboostVideoMediationAdapter;
import com.fyber.utils.FyberLogger;
import com.fyber.utils.StringUtils;
import com.welletec.android.modules.FFMessageIntercept;

import java.util.Map;

@AdapterDefinition(apiVersion = 5, name = "Chartboost", sdkFeatures = {"banners", "blended"}, version = "6.6.3-r2")
public class ChartboostMediationAdapter extends MediationAdapter {
	private static final String TAG = ChartboostMediationAdapter.class.getSimpleName();
	// Null until the runnable posted by startAdapter runs, so callers of the getters must tolerate
	// null.
	private ChartboostVideoMediationAdapter rewardedVideoAdapter;
	private ChartboostInterstitialMediationAdapter interstitialAdapter;
	// Both caching flags default to true when the config key is missing; either one also gates its
	// own precache in didInitialize.
	private boolean cacheInterstitials;
	private boolean cacheRewardedVideo;
	// Bound to the main looper so SDK setup and the delayed precache both run on the UI thread
	// whatever thread calls startAdapter.
	private Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public RewardedVideoMediationAdapter getVideoMediationAdapter() {
		return getRewardedVideoAdapter();
	}

	@Override
	public InterstitialMediationAdapter getInterstitialMediationAdapter() {
		return getInterstitialAdapter();
	}

	@Override
	public boolean startAdapter(Activity activity, Map<String, Object> configs) {
		boolean started = false;
		FyberLogger.info(ChartboostMediationAdapter.TAG, "Starting Chartboost adapter.");
		String appId = getConfiguration(configs, "AppId", String.class);
		String appSignature = getConfiguration(configs, "AppSignature", String.class);
		// Both credentials are required; if either is null or empty nothing is posted and the
		// method returns false.
		if (StringUtils.nullOrEmpty(appId)) {
			FyberLogger.debug(ChartboostMediationAdapter.TAG, "Chartboost App ID is missing. Adapter won't start.");
		} else if (StringUtils.nullOrEmpty(appSignature)) {
			FyberLogger.debug(ChartboostMediationAdapter.TAG, "Chartboost App Signature is missing. Adapter won't start.");
		} else {
			cacheRewardedVideo = getConfiguration(configs, "CacheRewardedVideo", true, Boolean.class);
			this.cacheInterstitials = getConfiguration(configs, "CacheInterstitials", true, Boolean.class);
			// Setup is posted, not run inline, so a true result only means the config passed the
			// checks, not that Chartboost has started.
			handler.post(new Runnable() {
				@Override
				@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				public void run() {
					// The SDK is started with the credentials first, then walked through onCreate,
					// onStart and onResume for the same activity.
					Chartboost.startWithAppId(activity, appId, appSignature);
					Chartboost.onCreate(activity);
					// Below API 14 no lifecycle callbacks are registered, so later activity
					// lifecycle events are not passed on.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						FyberLogger.debug(ChartboostMediationAdapter.TAG,
								"There may be some issues using Chartboost adapter on devices with Android version lower than 4.0");
					} else {
						ChartboostActivityLifecycleCallbacks lifecycleCallbacks = new ChartboostActivityLifecycleCallbacks(activity);
						activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
					}
					// Auto caching is turned on if either type wants caching; with
					// CacheInterstitials false and CacheRewardedVideo true it is still on for all
					// ads.
					Chartboost.setAutoCacheAds(ChartboostMediationAdapter.this.cacheInterstitials
							|| ChartboostMediationAdapter.this.cacheRewardedVideo);
					// Both sub-adapters are created before the delegate is set, so callbacks
					// delivered after registration find them.
					ChartboostMediationAdapter.this.interstitialAdapter = new ChartboostInterstitialMediationAdapter(ChartboostMediationAdapter.this);
					ChartboostMediationAdapter.this.rewardedVideoAdapter = new ChartboostVideoMediationAdapter(ChartboostMediationAdapter.this);
					Chartboost.setDelegate(FFMessageIntercept.intercept(new FyberChartboostDelegate()));
					Chartboost.onStart(activity);
					Chartboost.onResume(activity);
					Chartboost.setMediation(Chartboost.CBMediation.CBMediationFyber, SdkInfo.VERSION_NAME);
					String logLevel = MediationAdapter.getConfiguration(configs, "LogLevel", String.class);
					CBLogging.Level level;
					// valueOf is case-sensitive and throws NullPointerException for a missing key
					// and IllegalArgumentException for an unknown name; "all" in lower case, for
					// example, fails and falls back to ALL.
					try {
						level = CBLogging.Level.valueOf(logLevel);
					} catch (IllegalArgumentException | NullPointerException e) {
						FyberLogger.info(ChartboostMediationAdapter.TAG,
								"No or not proper value has been passed to 'LogLevel' setting key, setting ALL by default.");
						level = CBLogging.Level.ALL;
					}
					Chartboost.setLoggingLevel(level);
					// Chartboost's custom id is set to this adapter's user id.
					Chartboost.setCustomId(ChartboostMediationAdapter.this.getUserId());
				}
			});
			started = true;
		}
		return started;
	}

	@Override
	public String getName() {
		return "Chartboost";
	}

	@Override
	public String getVersion() {
		return "6.6.3-r2";
	}

	public ChartboostVideoMediationAdapter getRewardedVideoAdapter() {
		return rewardedVideoAdapter;
	}

	public ChartboostInterstitialMediationAdapter getInterstitialAdapter() {
		return interstitialAdapter;
	}

	@Override
	public BannerMediationAdapter<ChartboostMediationAdapter> getBannerMediationAdapter() {
		// Banners are not provided by this adapter.
		return null;
	}

	private boolean shouldCacheInterstitials() {
		return cacheInterstitials;
	}

	private boolean shouldCacheRewardedVideo() {
		return cacheRewardedVideo;
	}

	// Each callback logs at verbose level, calls the SDK's default behaviour through super and
	// forwards the event to the matching sub-adapter where there is one.
	private class FyberChartboostDelegate extends ChartboostDelegate {
		private final String tag;

		private FyberChartboostDelegate() {
			tag = "FyberChartboostDelegate";
		}

		@Override
		public void didInitialize() {
			log("CB did initialize, delaying call for ads for 1500 ms...");
			// Precaching waits 1500 ms on the main handler; each type is cached only if its
			// sub-adapter exists and its config flag is true.
			ChartboostMediationAdapter.this.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (ChartboostMediationAdapter.this.rewardedVideoAdapter != null
							&& ChartboostMediationAdapter.this.shouldCacheRewardedVideo()) {
						FyberChartboostDelegate.this.log("Precaching rewarded video...");
						ChartboostMediationAdapter.this.rewardedVideoAdapter.cacheVideo();
					}
					if (ChartboostMediationAdapter.this.interstitialAdapter != null
							&& ChartboostMediationAdapter.this.shouldCacheInterstitials()) {
						FyberChartboostDelegate.this.log("Precaching interstitial ad...");
						ChartboostMediationAdapter.this.interstitialAdapter.cacheInterstitial();
					}
				}
			}, 1500L);
		}

		@Override
		public boolean shouldRequestInterstitial(String location) {
			// The SDK's default decision is kept; this override only logs it.
			boolean shouldRequestInterstitial = super.shouldRequestInterstitial(location);
			log("Should we request for an interstitial? " + shouldRequestInterstitial);
			return shouldRequestInterstitial;
		}

		@Override
		public boolean shouldDisplayInterstitial(String location) {
			boolean shouldDisplayInterstitial = super.shouldDisplayInterstitial(location);
			log("Should we display an interstitial? " + shouldDisplayInterstitial);
			return shouldDisplayInterstitial;
		}

		@Override
		public void didCacheInterstitial(String location) {
			super.didCacheInterstitial(location);
			log("Interstitial has been cached.");
			ChartboostMediationAdapter.this.interstitialAdapter.onInterstitialCached();
		}

		@Override
		public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
			log("Interstitial load failed.");
			// NO_AD_FOUND is reported as no fill; any other error is logged with its location and
			// passed on as text through onInterstitialError.
			if (error.equals(CBError.CBImpressionError.NO_AD_FOUND)) {
				ChartboostMediationAdapter.this.interstitialAdapter.onInterstitialNoFill();
			} else {
				FyberLogger.error("FyberChartboostDelegate", "Location: " + location);
				FyberLogger.error("FyberChartboostDelegate", "Error: " + error);
				ChartboostMediationAdapter.this.interstitialAdapter.onInterstitialError(error.toString());
			}
			super.didFailToLoadInterstitial(location, error);
		}

		@Override
		public void didDismissInterstitial(String location) {
			log("Interstitial has been dismissed.");
			super.didDismissInterstitial(location);
			// Dismiss and close both report closed; the interstitial adapter passes on only the
			// first of the two.
			ChartboostMediationAdapter.this.interstitialAdapter.onInterstitialClosed();
		}

		@Override
		public void didCloseInterstitial(String location) {
			log("Interstitial has been closed.");
			super.didCloseInterstitial(location);
			ChartboostMediationAdapter.this.interstitialAdapter.onInterstitialClosed();
		}

		@Override
		public void didClickInterstitial(String location) {
			log("Interstitial has been clicked.");
			super.didClickInterstitial(location);
			ChartboostMediationAdapter.this.interstitialAdapter.onInterstitialClicked();
		}

		@Override
		public void didDisplayInterstitial(String location) {
			log("Interstitial has been displayed.");
			super.didDisplayInterstitial(location);
			ChartboostMediationAdapter.this.interstitialAdapter.onInterstitialShown();
		}

		/**
		 * Click recording failures are only logged and not forwarded to either sub-adapter.
		 */
		@Override
		public void didFailToRecordClick(String uri, CBError.CBClickError error) {
			log("Click failed to be recorded.");
			FyberLogger.error("FyberChartboostDelegate", "URI: " + uri);
			FyberLogger.error("FyberChartboostDelegate", "Error: " + error);
			super.didFailToRecordClick(uri, error);
		}

		@Override
		public boolean shouldDisplayRewardedVideo(String location) {
			boolean shouldDisplayRewardedVideo = super.shouldDisplayRewardedVideo(location);
			log("Should we display RV? " + shouldDisplayRewardedVideo);
			return shouldDisplayRewardedVideo;
		}

		@Override
		public void didCacheRewardedVideo(String location) {
			log("RV has been cached");
			super.didCacheRewardedVideo(location);
			ChartboostMediationAdapter.this.rewardedVideoAdapter.onVideoCached();
		}

		@Override
		public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
			log("RV failed to be loaded.");
			// Same split as for interstitials, but other errors reach the video adapter as
			// onLoadError without the error detail.
			if (error.equals(CBError.CBImpressionError.NO_AD_FOUND)) {
				ChartboostMediationAdapter.this.rewardedVideoAdapter.onNoFill();
			} else {
				FyberLogger.error("FyberChartboostDelegate", "Location: " + location);
				FyberLogger.error("FyberChartboostDelegate", "Error: " + error);
				ChartboostMediationAdapter.this.rewardedVideoAdapter.onLoadError();
			}
			super.didFailToLoadRewardedVideo(location, error);
		}

		@Override
		public void didDismissRewardedVideo(String location) {
			log("RV has been dismissed");
			// Dismissal of a rewarded video is only logged; the video adapter is told about
			// closing through didCloseRewardedVideo.
			super.didDismissRewardedVideo(location);
		}

		@Override
		public void didCloseRewardedVideo(String location) {
			log("RV has been closed");
			ChartboostMediationAdapter.this.rewardedVideoAdapter.onVideoClosed();
			super.didCloseRewardedVideo(location);
		}

		@Override
		public void didClickRewardedVideo(String location) {
			log("RV has been clicked");
			ChartboostMediationAdapter.this.rewardedVideoAdapter.onVideoClicked();
			super.didClickRewardedVideo(location);
		}

		@Override
		public void didCompleteRewardedVideo(String location, int reward) {
			log("RV has been completed");
			super.didCompleteRewardedVideo(location, reward);
			// After completion a new rewarded video is cached at the fixed location
			// "fyber_rewarded_video", whether or not CacheRewardedVideo is set.
			ChartboostMediationAdapter.this.rewardedVideoAdapter.onVideoCompleted();
			Chartboost.cacheRewardedVideo("fyber_rewarded_video");
		}

		@Override
		public void didDisplayRewardedVideo(String location) {
			log("RV has just been shown");
			super.didDisplayRewardedVideo(location);
		}

		@Override
		public void willDisplayVideo(String location) {
			log("RV is about to be displayed");
			super.willDisplayVideo(location);
			// The video adapter learns of the start here, before display; didDisplayRewardedVideo
			// only logs.
			ChartboostMediationAdapter.this.rewardedVideoAdapter.onVideoStarting();
		}

		private void log(String message) {
			// All delegate messages go out under one fixed tag at verbose level.
			FyberLogger.verbose("FyberChartboostDelegate", message);
		}
	}
}
