// Stand-in for the ad SDK's rewarded video adapter base: the host checks for and plays videos, and keeps what the adapter reports.
package com.fyber.ads.videos.mediation;

import android.app.Activity;
import android.content.Context;

import com.fyber.mediation.MediationAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class RewardedVideoMediationAdapter<V extends MediationAdapter> {
    /** What the adapter reported to the SDK, in order: a ValidationResult name, or started, completed, closed, error. */
    public final List<String> reported = new ArrayList<>();

    protected RewardedVideoMediationAdapter(V adapter) {
    }

    public abstract void checkForAds(Context context);

    public abstract void playVideo(Activity activity);

    protected void notifyValidationResult(ValidationResult result) {
        reported.add(result.name());
    }

    protected void notifyVideoStarted() {
        reported.add("started");
    }

    protected void notifyVideoCompleted() {
        reported.add("completed");
    }

    protected void notifyVideoClosed() {
        reported.add("closed");
    }

    protected void notifyVideoError() {
        reported.add("error");
    }
}
