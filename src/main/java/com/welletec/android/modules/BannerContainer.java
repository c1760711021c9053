/*
 * Puts a banner view on screen in two steps: attach() adds it to the activity's content view so it
 * is measured, the first layout pass posts a runnable, and that runnable moves the view into a
 * PopupWindow of the same size at the top or bottom of the screen. A state field orders these
 * steps and lets detach() undo whichever step was reached. The owning BannerAd is told the
 * visibility and height when the popup opens or closes.
 */
package com.welletec.android.modules;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.widget.PopupWindowCompat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.welletec.fatapptrunk.AppGlobals;

import java.lang.ref.WeakReference;

@SuppressLint("ViewConstructor")
class BannerContainer extends FrameLayout {

    private final int STATE_IDLE = 0;
    private final int STATE_ATTACHING = 1;
    private final int STATE_LAID_OUT = 2;
    private final int STATE_POPUP = 3;

    /**
     * Moves forward through attaching, laid out and popup; detach() returns it to idle from any of
     * them.
     */
    private int state = STATE_IDLE;
    private final FyberAdFramework.BannerAd listener;
    private final Runnable showRunnable;
    private PopupWindow popup;
    private boolean top;
    /**
     * Set by destroy(); from then on detach() no longer touches the content view.
     */
    private boolean destroyed;

    public BannerContainer(Context context, FyberAdFramework.BannerAd listener) {
        super(context);
        this.listener = listener;
        showRunnable = createShowRunnable(this);
    }

    public void attach(boolean top) {

        // Calls made while the banner is attaching, laid out or in its popup are ignored, so the
        // top flag of the first call holds until detach().
        if( state == STATE_IDLE ) {

            state = STATE_ATTACHING;
            this.top = top;

            // added to the content view first so it gets laid out and measured
            setLayoutParams(new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    this.top ? Gravity.TOP : Gravity.BOTTOM
            ));
            getRootContent().addView(this);
        }
    }

    public void detach() {

        if( state == STATE_POPUP ) {
            popup.dismiss();
            popup = null;
            // Height 0 is reported on hiding; showPopup() reports the measured height on showing.
            listener.notifyVisibility(false, top, 0);
        }
        else {
            if (state != STATE_IDLE) {
                if (!destroyed) {
                    getRootContent().removeView(this);
                }
            }
        }

        state = STATE_IDLE;
    }

    public void destroy() {
        destroyed = true;
        detach();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Only the first layout after attach() posts the runnable; later layouts, including those
        // inside the popup, leave the state alone.
        if( state == STATE_ATTACHING ) {
            state = STATE_LAID_OUT;
            AppGlobals.handler.post(showRunnable);
        }
    }

    private static Runnable createShowRunnable(BannerContainer container) {

        // The runnable sits in the shared handler's queue, so it holds the container only weakly;
        // if the container was collected before it runs, it does nothing.
        final WeakReference<BannerContainer> containerRef = new WeakReference<BannerContainer>(container);

        return new Runnable() {
            @Override
            public void run() {
                BannerContainer container = containerRef.get();
                if( container != null ) {
                    container.showPopup();
                }
            }
        };
    }

    private void showPopup() {

        // If detach() ran between the post and this call, the state is idle and no popup is
        // created.
        if( state == STATE_LAID_OUT ) {

            // move the laid out view from the content view into a popup of the same size
            int w = getWidth();
            int h = getHeight();
            ViewGroup root = getRootContent();
            root.removeView(this);
            popup = new PopupWindow(this, w, h);

            // carry the activity's system UI visibility over to the popup content
            popup.getContentView().setSystemUiVisibility(AppGlobals.activity.getWindow().getDecorView().getSystemUiVisibility());

            PopupWindowCompat.setWindowLayoutType(popup, WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
            popup.showAtLocation(root, top ? Gravity.TOP : Gravity.BOTTOM, 0, 0);
            state = STATE_POPUP;
            listener.notifyVisibility(true, top, h);

        }
    }

    private ViewGroup getRootContent() {
        return (ViewGroup) AppGlobals.activity.getWindow().findViewById(android.R.id.content);
    }

}
