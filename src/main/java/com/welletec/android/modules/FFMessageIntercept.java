/*
 * Lets native code take over one Chartboost interstitial location, "ff_message", while the app's
 * own delegate keeps the other locations. Command 0 sent through handleCommand turns interception
 * on. After that, intercept swaps the delegate it is given for one shared MessageInterceptDelegate
 * and keeps the given one for forwarding. Interstitial callbacks for the reserved location are
 * answered here or reported to native code as numbered events through c. Other callbacks go to the
 * stored delegate when one is set. The flag and both delegates are static fields shared by every
 * caller.
 */
package com.welletec.android.modules;

import android.support.annotation.Keep;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

public class FFMessageIntercept {
    /**
     * Starts false and is set only by command 0. Nothing here ever sets it back.
     */
    static private boolean interceptEnabled = false;
    /**
     * Created on the first intercept call made while enabled, then reused for every later one.
     */
    static private ChartboostDelegate interceptDelegate;
    /**
     * Holds the delegate from the most recent intercept call made while enabled. Each such call
     * overwrites it, so only one app delegate receives forwarded callbacks at a time.
     */
    static private ChartboostDelegate forwardDelegate;

    private static final String LOCATION = "ff_message";

    /**
     * Command 0 enables interception and returns false. Command 1 returns whether an interstitial
     * is cached for the reserved location. Command 2 shows that interstitial if one is cached and
     * returns true; otherwise it falls out of the switch and returns false. Any other command
     * returns false.
     */
    @Keep
    private static boolean handleCommand(int cmd) {
        switch (cmd) {
            case 0:
                interceptEnabled = true;
                break;
            case 1:
                return Chartboost.hasInterstitial(LOCATION);
            case 2:
                if (Chartboost.hasInterstitial(LOCATION)) {
                    Chartboost.showInterstitial(LOCATION);
                    return true;
                }
        }
        return false;
    }

    /**
     * While interception is off, the given delegate is returned unchanged and is never
     * intercepted, so command 0 must come before this call. If null is passed while enabled,
     * nothing is forwarded and every should-callback for other locations answers false.
     */
    static public ChartboostDelegate intercept(ChartboostDelegate delegate) {
        if (interceptEnabled) {
            if (interceptDelegate == null) {
                interceptDelegate = new MessageInterceptDelegate();
            }
            forwardDelegate = delegate;
            delegate = interceptDelegate;
        }

        return delegate;
    }

    /**
     * Receives the reserved-location event codes used below: 0 displayed, 1 cached, 2 failed to
     * load, 3 click not recorded, 4 dismissed or closed, 5 clicked.
     */
    private static native void c(int cmd);

    private static class MessageInterceptDelegate extends ChartboostDelegate {
        /**
         * The app's delegate is told first, then caching of the reserved location starts and
         * auto-caching is turned on. This is what lets command 1 find a cached interstitial later.
         */
        public void didInitialize() {
            if (forwardDelegate != null) forwardDelegate.didInitialize();

            Chartboost.cacheInterstitial(LOCATION);
            Chartboost.setAutoCacheAds(true);
        }

        public boolean shouldRequestInterstitial(String location) {

            // The reserved location is always allowed, whatever the app's delegate would answer.
            if (LOCATION.equals(location)) {
                return true;
            }

            if (forwardDelegate != null) {
                return forwardDelegate.shouldRequestInterstitial(location);
            }

            // If no app delegate is stored, other locations are refused.
            return false;
        }

        public boolean shouldDisplayInterstitial(String location) {

            if (LOCATION.equals(location)) {
                return true;
            }

            if (forwardDelegate != null) {
                return forwardDelegate.shouldDisplayInterstitial(location);
            }

            return false;
        }

        public void didDisplayInterstitial(String location) {
            // Events for the reserved location go only to native code, and the app's delegate
            // never sees them.
            if (LOCATION.equals(location)) {
                FFMessageIntercept.c(0);
            } else {
                if (forwardDelegate != null) {
                    forwardDelegate.didDisplayInterstitial(location);
                }
            }
        }

        public void didCacheInterstitial(String location) {
            if (LOCATION.equals(location)) {
                FFMessageIntercept.c(1);
            } else {
                if (forwardDelegate != null) {
                    forwardDelegate.didCacheInterstitial(location);
                }
            }
        }

        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            if (LOCATION.equals(location)) {
                FFMessageIntercept.c(2);
            } else {
                if (forwardDelegate != null) {
                    forwardDelegate.didFailToLoadInterstitial(location, error);
                }
            }
        }

        /**
         * Filtered by location in the same way as the interstitial events, so click failures at
         * other locations still reach the app's delegate.
         */
        public void didFailToRecordClick(String location, CBError.CBClickError error) {
            if (LOCATION.equals(location)) {
                FFMessageIntercept.c(3);
            } else {
                if (forwardDelegate != null) {
                    forwardDelegate.didFailToRecordClick(location, error);
                }
            }
        }

        /**
         * Dismiss here and close below both send code 4, so native code cannot tell the two apart.
         */
        public void didDismissInterstitial(String location) {
            if (LOCATION.equals(location)) {
                FFMessageIntercept.c(4);
            } else {
                if (forwardDelegate != null) {
                    forwardDelegate.didDismissInterstitial(location);
                }
            }
        }

        public void didCloseInterstitial(String location) {
            if (LOCATION.equals(location)) {
                FFMessageIntercept.c(4);
            } else {
                if (forwardDelegate != null) {
                    forwardDelegate.didCloseInterstitial(location);
                }
            }
        }

        public void didClickInterstitial(String location) {
            if (LOCATION.equals(location)) {
                FFMessageIntercept.c(5);
            } else {
                if (forwardDelegate != null) {
                    forwardDelegate.didClickInterstitial(location);
                }
            }
        }

        /**
         * More-apps, rewarded-video and in-play callbacks are not filtered by location, so even
         * "ff_message" passes straight through. With no stored delegate, should-callbacks answer
         * false and the rest do nothing.
         */
        public boolean shouldRequestMoreApps(String location) {
            // We don't intercept
            if (forwardDelegate != null) {
                return forwardDelegate.shouldRequestMoreApps(location);
            }

            return false;
        }

        public boolean shouldDisplayMoreApps(String location) {
            // We don't intercept
            if (forwardDelegate != null) {
                return forwardDelegate.shouldDisplayMoreApps(location);
            }
            return false;
        }

        public void didDisplayMoreApps(String location) {
            // We don't intercept
            if (forwardDelegate != null) {
                forwardDelegate.didDisplayMoreApps(location);
            }
        }

        public void didCacheMoreApps(String location) {
            // We don't intercept
            if (forwardDelegate != null) {
                forwardDelegate.didCacheMoreApps(location);
            }
        }

        public void didDismissMoreApps(String location) {
            // We don't intercept
            if (forwardDelegate != null) {
                forwardDelegate.didDismissMoreApps(location);
            }
        }

        public void didCloseMoreApps(String location) {
            // We don't intercept
            if (forwardDelegate != null) {
                forwardDelegate.didCloseMoreApps(location);
            }
        }

        public void didClickMoreApps(String location) {
            // We don't intercept
            if (forwardDelegate != null) {
                forwardDelegate.didClickMoreApps(location);
            }
        }

        public void didFailToLoadMoreApps(String location, CBError.CBImpressionError error) {
            // We don't intercept
            if (forwardDelegate != null) {
                forwardDelegate.didFailToLoadMoreApps(location, error);
            }
        }

        /**
         * Rewarded video is shown only when a stored app delegate allows it.
         */
        public boolean shouldDisplayRewardedVideo(String location) {
            // We don't intercept
            if (forwardDelegate != null) {
                return forwardDelegate.shouldDisplayRewardedVideo(location);
            }

            return false;
        }

        public void didDisplayRewardedVideo(String location) {
            // We don't intercept
            if (forwardDelegate != null) {
                forwardDelegate.didDisplayRewardedVideo(location);
            }
        }

        public void didCacheRewardedVideo(String location) {
            // We don't intercept
            if (forwardDelegate != null) {
                forwardDelegate.didCacheRewardedVideo(location);
            }
        }

        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            // We don't intercept
            if (forwardDelegate != null) {
                forwardDelegate.didFailToLoadRewardedVideo(location, error);
            }
        }

        public void didDismissRewardedVideo(String location) {
            // We don't intercept
            if (forwardDelegate != null) {
                forwardDelegate.didDismissRewardedVideo(location);
            }
        }

        public void didCloseRewardedVideo(String location) {
            // We don't intercept
            if (forwardDelegate != null) {
                forwardDelegate.didCloseRewardedVideo(location);
            }
        }

        public void didClickRewardedVideo(String location) {
            // We don't intercept
            if (forwardDelegate != null) {
                forwardDelegate.didClickRewardedVideo(location);
            }
        }

        public void didCompleteRewardedVideo(String location, int reward) {
            // We don't intercept
            if (forwardDelegate != null) {
                forwardDelegate.didCompleteRewardedVideo(location, reward);
            }
        }

        @Override
        public void didCacheInPlay(String location) {
            if (forwardDelegate != null) {
                forwardDelegate.didCacheInPlay(location);
            }
        }

        @Override
        public void didFailToLoadInPlay(String location, CBError.CBImpressionError error) {
            if (forwardDelegate != null) {
                forwardDelegate.didFailToLoadInPlay(location, error);
            }
        }

        @Override
        public void willDisplayVideo(String location) {
            if (forwardDelegate != null) {
                forwardDelegate.willDisplayVideo(location);
            }
        }
    }
}
