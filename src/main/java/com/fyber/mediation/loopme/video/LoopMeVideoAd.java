/*
 * Wraps a LoopMe interstitial as a rewarded video format. The constructor posts creation of the
 * instance to the main looper and then posts a load behind it. Because the handler runs posts in
 * order, that load sees the created instance. Load outcomes become VideoResult notifications,
 * display callbacks become started, completed and closed, and each close schedules another load.
 */
package com.fyber.mediation.loopme.video;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fyber.ads.videos.mediation.VideoAd;
import com.fyber.ads.videos.mediation.VideoResult;
import com.fyber.mediation.loopme.LoopMeAdapter;
import com.fyber.utils.Logger;
import com.loopme.IntegrationType;
import com.loopme.LoopMeHelper;
import com.loopme.LoopMeInterstitial;
import com.loopme.common.LoopMeError;

/**
 * Displays a video Ad
 */
public class LoopMeVideoAd extends VideoAd<LoopMeAdapter> implements LoopMeInterstitial.Listener {

    private static final String TAG = LoopMeVideoAd.class.getSimpleName();
    private LoopMeInterstitial interstitial;
    private final Handler handler;
    private Context context;


    public LoopMeVideoAd(LoopMeAdapter adapter, Context context, final String appKey) {

        super(adapter);
        handler = new Handler(Looper.getMainLooper());

        this.context = context.getApplicationContext();

        // Posted before loadVideo's runnable, so the main queue creates the instance first.
        handler.post(new Runnable() {
            @Override
            public void run() {
                interstitial = LoopMeHelper.uniqueInterstitialInstance(LoopMeVideoAd.this.context, appKey);
                if (interstitial != null) {
                    interstitial.setListener(LoopMeVideoAd.this);
                }
            }
        });

        loadVideo(context);
    }

    @Override
    public void loadVideo(Context context) {
        Logger.debug(TAG, "videosAvailable()");
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null here means the SDK returned no instance for the key, which is reported as
                // no video available.
                if (interstitial != null) {
                    interstitial.load(IntegrationType.FYBER);
                } else {
                    notifyResult(VideoResult.NoVideoAvailable);
                }
            }
        });
    }

    @Override
    public void showVideo(Activity activity) {
        Logger.debug(TAG, "startVideo()");
        // A video that is not yet loaded is reported as a video error, not as unavailability.
        if ((interstitial != null && interstitial.isReady())) {
            interstitial.show();
        } else {
            notifyVideoError();
        }
    }

    @Override
    public void onLoopMeInterstitialLoadSuccess(LoopMeInterstitial loopMeInterstitial) {
        notifyResult(VideoResult.Success);
    }

    @Override
    public void onLoopMeInterstitialLoadFail(LoopMeInterstitial loopMeInterstitial, LoopMeError loopMeError) {
        // Every load failure is reported as no fill, whatever the error.
        notifyResult(VideoResult.NoVideoAvailable);
    }

    @Override
    public void onLoopMeInterstitialShow(LoopMeInterstitial loopMeInterstitial) {
        notifyStarted();
    }

    @Override
    public void onLoopMeInterstitialHide(LoopMeInterstitial loopMeInterstitial) {
        notifyClosed();
        // Queues the next load right after closing, reusing the same instance.
        loadVideo(context);
    }

    @Override
    public void onLoopMeInterstitialClicked(LoopMeInterstitial loopMeInterstitial) {
        //NO-OP
    }

    @Override
    public void onLoopMeInterstitialLeaveApp(LoopMeInterstitial loopMeInterstitial) {
        //NO-OP
    }

    @Override
    public void onLoopMeInterstitialVideoDidReachEnd(LoopMeInterstitial loopMeInterstitial) {
        // Completion comes from reaching the video's end, reported separately from the close.
        notifyCompleted();
    }

    @Override
    public void onLoopMeInterstitialExpired(LoopMeInterstitial loopMeInterstitial) {

    }
}
