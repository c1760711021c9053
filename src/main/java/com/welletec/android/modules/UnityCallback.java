/*
 * Sets up the Fyber ad module from a table of configuration rows and relays ad events back through
 * the bridge's send methods. init must run first. It fills modules, records the fyber row index,
 * starts the Fyber SDK and registers a listener that routes activity results by request code.
 * setEnabled and start then reach the same framework object through that stored index and post
 * banner changes to the shared handler.
 */
package com.welletec.android.modules;

import android.content.Intent;
import android.support.annotation.Keep;

import com.welletec.fatapptrunk.AppGlobals;
import com.welletec.fatapptrunk.lifecycle.LifecycleAdapter;
import com.fyber.Fyber;
import com.fyber.utils.FyberLogger;

public class UnityCallback extends ModuleBridge {
    static public int fyberIndex;
    static public int admobIapIndex;
    // Ad status events are sent under the fyber module's index.
    static public int AD_EVENT;

    @Override
    @Keep
    void init(String[][] config, boolean debug) {
        // One slot per configuration row, so each module's slot number matches its row number.
        modules = new AdController[config.length];

        // A negative index is treated as "no fyber row" and skips all Fyber setup.
        fyberIndex = indexOfKey(config, "fyber");
        AD_EVENT = fyberIndex;
        if (fyberIndex >= 0) {
            final FyberAdFramework framework = new FyberAdFramework(this, debug);
            modules[fyberIndex] = framework;
            // Each row is read as key, app id at position 1, then user id at position 2. This read
            // sits outside the try, so a row shorter than three entries throws out of init.
            String appId = config[fyberIndex][1];
            String userId = config[fyberIndex][2];
            if (debug)
                FyberLogger.enableLogging(true);
            // Only RuntimeException is caught. A failed start reports its message with FLAG_CALL
            // instead of PAIR_CALL, and init still goes on to register the listener.
            try {
                sendStringCommand(fyberIndex, BOOLEAN_CALL, appId + ", " + userId);
                Fyber.Settings settings = Fyber.with(appId, AppGlobals.activity).b(userId).start();
                settings.a(false);
                settings.b(false);
                sendStringCommand(fyberIndex, PAIR_CALL, "Succeeded");
            } catch (RuntimeException e) {
                sendStringCommand(fyberIndex, FLAG_CALL, e.getLocalizedMessage());
            }


            // Request code 524544 sends a true flag, and 524545 and 524546 go to the
            // rewarded-video and interstitial handlers. Any other code is ignored.
            AppGlobals.lifecycle.addListener(new LifecycleAdapter() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    switch (requestCode) {
                        case 524544:
                            sendFlag(true);
                            break;
                        case 524545:
                            framework.rewardedVideo.onActivityResult(requestCode, resultCode, data);
                            break;
                        case 524546:
                            framework.interstitial.onActivityResult(requestCode, resultCode, data);
                            break;
                    }
                }
            });
        }

        admobIapIndex = indexOfKey(config, "admob_iap");
        if (admobIapIndex >= 0) {
            // The entry is read but not used any further.
            String gameId = config[admobIapIndex][1];
        }
    }

    @Override
    void setEnabled(final boolean enable) {
        // Depends on init having found a fyber row. With a negative index this array access throws
        // before anything is posted.
        final FyberAdFramework framework = (FyberAdFramework) modules[fyberIndex];
        // Native code calls on its own thread; the banner's views are touched on the main thread.
        AppGlobals.handler.post(new Runnable() {
            @Override
            public void run() {
                framework.setBannerVisible(enable);
            }
        });
    }

    /**
     * Hides the banner through the same handler that setEnabled posts to.
     */
    @Override
    void start() {
        final FyberAdFramework framework = (FyberAdFramework) modules[fyberIndex];
        AppGlobals.handler.post(new Runnable() {
            @Override
            public void run() {
                framework.hideBanner();
            }
        });
    }

    /**
     * These helpers pass their arguments straight to the bridge's send and query methods, with no
     * checks of their own.
     */
    void notifyAvailable(boolean available) {
        sendFlag(available);
    }

    void notifyAdStatus(int index, int type, boolean available) {
        sendBooleanCommand(index, type, available);
    }

    void notifyCurrencyResult(boolean shown, boolean rewarded) {
        sendFlagPair(shown, rewarded);
    }

    void notifyCurrencyReward(double amount, String currency, String info) {
        sendValueCommand(amount, currency, info);
    }

    boolean hasPendingCurrency() {
        return queryEnabled();
    }

    void notifyBannerVisibility(boolean visible, boolean top, int height) {
        sendBannerVisibility(visible, top, height);
    }
}
