/*
 * Starts the LoopMe mediation formats. It checks the Android version and that the LoopMe SDK
 * classes are present. It then always creates an interstitial format, and creates a rewarded video
 * format only when a video app key is configured. Each format begins loading in its own
 * constructor, so a true result means loading has already been scheduled.
 */
package com.fyber.mediation.loopme;

import android.app.Activity;
import android.os.Build;

import com.fyber.mediation.annotations.AdapterDefinition;
import com.fyber.mediation.BaseAdapter;
import com.fyber.mediation.loopme.interstitial.LoopMeInterstitialAd;
import com.fyber.mediation.loopme.video.LoopMeVideoAd;
import com.fyber.ads.banner.mediation.BannerAd;
import com.fyber.ads.interstitials.mediation.InterstitialAd;
import com.fyber.ads.videos.mediation.VideoAd;
import com.fyber.utils.Logger;
import com.fyber.utils.StringUtils;

import java.util.Map;

/**
 * Mediation adapter for the LoopMe SDK.
 */
@AdapterDefinition(apiVersion = 5, name = "Loopme", version = "5.1.6-r1", sdkFeatures = {
    "banners", "blended"
})
public class LoopMeAdapter extends BaseAdapter {


  public static final String TAG = LoopMeAdapter.class.getSimpleName();
  private LoopMeInterstitialAd interstitialAd;
  private LoopMeVideoAd videoAd;
  

  @Override
  public boolean startAdapter(Activity activity, Map<String, Object> settings) {
    Logger.debug(TAG, "startAdapter()");

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      Logger.warning(TAG,
        "LoopMe SDK requires Android Version 4.4 or higher.\nThe mediation adapter will not be started");
      return false;
    }

    // A reflection probe for the SDK class; failing here returns false before any format
    // constructor touches the missing classes.
    try {
      Class.forName("com.loopme.LoopMeInterstitial");
    } catch (ClassNotFoundException e) {
      Logger.info(TAG, String.format(
        "Adapter for LoopMe is incomplete. Did you enable transitive dependencies like this:\n" +
        "compile('com.fyber.mediation:loopme:%s@aar') { transitive = true }\n" +
        "in your 'build.gradle'?", "5.1.6-r1"));
      return false;
    }

    // The interstitial is built even when this key is null, because that format prefers a
    // placement id taken from context data and uses this key only as a fallback.
    String interstitialAppKey = getConfigValue(settings, "loopme.int.appkey", String.class);
    interstitialAd = new LoopMeInterstitialAd(this, activity, interstitialAppKey);


    String videoAppKey = getConfigValue(settings, "loopme.rv.appkey", String.class);
    if (StringUtils.isNotEmpty(videoAppKey)) {
      videoAd = new LoopMeVideoAd(this, activity, videoAppKey);
    }
    return true;
  }

  @Override
  public String getName() {
    return "Loopme";
  }

  @Override
  public String getVersion() {
    return "5.1.6-r1";
  }

  @Override
  public VideoAd<? extends BaseAdapter> getVideoAd() {
    // Null when no video key was configured or startAdapter stopped early.
    return videoAd;
  }

  @Override
  public InterstitialAd<? extends BaseAdapter> getInterstitialAd() {
    return interstitialAd;
  }

  @Override
  public BannerAd<? extends BaseAdapter> getBannerAd() {
    return null;
  }
  
}
