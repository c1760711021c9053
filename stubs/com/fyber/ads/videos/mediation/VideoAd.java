// Stand-in for the ad SDK's rewarded video base under the BaseAdapter family's names: maps them onto RewardedVideoMediationAdapter.
package com.fyber.ads.videos.mediation;

import android.app.Activity;
import android.content.Context;

import com.fyber.mediation.BaseAdapter;

public abstract class VideoAd<V extends BaseAdapter> extends RewardedVideoMediationAdapter<V> {
    protected VideoAd(V adapter) {
        super(adapter);
    }

    public abstract void loadVideo(Context context);

    public abstract void showVideo(Activity activity);

    @Override
    public void checkForAds(Context context) {
        loadVideo(context);
    }

    @Override
    public void playVideo(Activity activity) {
        showVideo(activity);
    }

    protected void notifyResult(VideoResult result) {
        notifyValidationResult(ValidationResult.valueOf(result.name()));
    }

    protected void notifyStarted() {
        notifyVideoStarted();
    }

    protected void notifyCompleted() {
        notifyVideoCompleted();
    }

    protected void notifyClosed() {
        notifyVideoClosed();
    }
}
