// Stand-in for the ad SDK's rewarded video base under its obfuscated names: a(Context) check, a(Activity) play, a(c_2) result, e/f/g/h completed/started/closed/error.
package com.fyber.ads.videos.b;

import android.app.Activity;
import android.content.Context;

import com.fyber.ads.videos.mediation.RewardedVideoMediationAdapter;
import com.fyber.ads.videos.mediation.ValidationResult;
import com.fyber.mediation.MediationAdapter;

public abstract class a_2<V extends MediationAdapter> extends RewardedVideoMediationAdapter<V> {
    /** The adapter that owns this format. */
    protected final V a;

    protected a_2(V adapter) {
        super(adapter);
        a = adapter;
    }

    public abstract void a(Context context);

    public abstract void a(Activity activity);

    @Override
    public void checkForAds(Context context) {
        a(context);
    }

    @Override
    public void playVideo(Activity activity) {
        a(activity);
    }

    protected void a(c_2 result) {
        notifyValidationResult(ValidationResult.valueOf(result.name()));
    }

    protected void e() {
        notifyVideoCompleted();
    }

    protected void f() {
        notifyVideoStarted();
    }

    protected void g() {
        notifyVideoClosed();
    }

    protected void h() {
        notifyVideoError();
    }
}
