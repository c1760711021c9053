/*
 * Implements AdController by passing each call to one of three inner helpers for rewarded video,
 * interstitials and banners, plus an inline offer-wall request. Requests are built around a
 * listener and sent with the application context; their callbacks and the activity results of
 * launched ads go back through the UnityCallback, with event code 1 for rewarded video, 2 for
 * interstitials and 3 for banners. Full-screen ads are started with startActivityForResult, and
 * each helper's onActivityResult acts only on the request code that helper launched with.
 */
package com.welletec.android.modules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.welletec.fatapptrunk.AppGlobals;
import com.welletec.fatapptrunk.lifecycle.LifecycleAdapter;

class FyberAdFramework implements AdController {

    final RewardedVideoAd rewardedVideo = new RewardedVideoAd();
    final InterstitialAd interstitial = new InterstitialAd();
    final BannerAd banner = new BannerAd();

    private final UnityCallback unityCallback;
    private final boolean debugLogging;

    FyberAdFramework(UnityCallback unityCallback, boolean debugLogging) {
        this.unityCallback = unityCallback;
        this.debugLogging = debugLogging;
    }

    /**
     * Writes at info level under the tag FatApp only when debugLogging was set at construction.
     */
    void log(String log) {
        if( debugLogging ) {
            Log.i("FatApp", log);
        }
    }

    @Override
    public void onInit() {
    }

    @Override
    public void requestRewardedVideo() {
        rewardedVideo.requestAvailability();
    }

    @Override
    public void requestInterstitial() {
        interstitial.request();
    }

    @Override
    public void showOfferWall(String placement) {
        // An error or the third callback reports the wall as unavailable; an intent is launched at
        // once with request code 524544.
        com.fyber.g.e.a(new com.fyber.g.f() {
            @Override
            public void a(com.fyber.g.g requestError) {
                log("AdFramework-Fyber:OfferWall:onRequestError:" + requestError);
                unityCallback.notifyAvailable(false);
            }

            @Override
            public void a(Intent intent) {
                AppGlobals.activity.startActivityForResult(intent, 524544);
            }

            @Override
            public void a(com.fyber.ads.b_2 adFormat) {
                unityCallback.notifyAvailable(false);
            }
        }).a(AppGlobals.appContext);
    }

    @Override
    public void showRewardedVideo(String placement, String user) {
        rewardedVideo.launchWithCurrency(user);
    }

    @Override
    public boolean isInterstitialReady() {
        return interstitial.isReady();
    }

    @Override
    public void showInterstitial(String placement) {
        interstitial.show();
    }

    @Override
    public void requestRewardedVideoWithCurrency(String user) {
        rewardedVideo.requestWithCurrency(user);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // not required for Fyber
    }

    @Override
    public void onVolumeChanged(int volume) {
        // not required for Fyber
    }

    void setBannerVisible(boolean visible) {
        banner.setVisible(visible);
    }

    void hideBanner() {
        banner.hide();
    }

    /**
     * Holds at most one loaded interstitial intent; each new request clears it and show() consumes
     * it.
     */
    class InterstitialAd {
        Intent ad;
        /**
         * Every outcome reports event 2 with the same ad != null test isReady() uses, so the flag
         * sent matches isReady() at that moment: false after an error or the format callback, true
         * once an intent arrives.
         */
        final com.fyber.g.f requestListener = new com.fyber.g.f() {
            @Override
            public void a(com.fyber.g.g requestError) {
                log("AdFramework-Fyber:Interstitial:onRequestError:" + requestError);
                ad = null;
                unityCallback.notifyAdStatus(UnityCallback.AD_EVENT, 2, ad != null);
            }

            @Override
            public void a(Intent intent) {
                ad = intent;
                unityCallback.notifyAdStatus(UnityCallback.AD_EVENT, 2, ad != null);
            }

            @Override
            public void a(com.fyber.ads.b_2 adFormat) {
                ad = null;
                unityCallback.notifyAdStatus(UnityCallback.AD_EVENT, 2, ad != null);
            }
        };

        /**
         * Set by show() and cleared by request(); an error result reports unavailability only when
         * a show was asked for.
         */
        boolean showRequested;

        void request() {
            // Clearing first keeps isReady() false until this request's listener delivers an
            // intent.
            ad = null;
            showRequested = false;
            log("AdFramework-Fyber:requestInterstitial:Interstitial request");
            com.fyber.g.d_2.a(requestListener).a(AppGlobals.appContext);
        }

        void show() {
            Intent intent = ad;
            // The intent is taken out before launching, so it is launched at most once; a show
            // with no loaded ad only sets showRequested.
            ad = null;
            showRequested = true;
            if( intent != null ) {
                AppGlobals.activity.startActivityForResult(intent, 524546);
            }
        }

        boolean isReady() {
            return ad != null;
        }

        public void onActivityResult(int requestCode, int result, Intent intent) {

            log("AdFramework-Fyber:Interstitial:onActivityResult:code " + result);

            // Results for other request codes, such as those of the offer wall or rewarded video,
            // are ignored here.
            if( requestCode == 524546 ) {

                if (result == Activity.RESULT_OK) {
                    com.fyber.ads.interstitials.b_2 status = (com.fyber.ads.interstitials.b_2) intent.getSerializableExtra("AD_STATUS");
                    log("AdFramework-Fyber:Interstitial:onActivityResult:" + status);

                    // An error status reports unavailability only if show() was called since the
                    // last request(); any other status reports the ad as available.
                    if (status.equals(com.fyber.ads.interstitials.b_2.ReasonError)) {
                        if (showRequested) {
                            unityCallback.notifyAvailable(false);
                        }
                    } else {
                        unityCallback.notifyAvailable(true);
                    }
                } else {
                    unityCallback.notifyAvailable(false);
                }
            }
        }

    }

    /**
     * Loads and shows one banner at a time; state says whether a banner is wanted and at which
     * step, while loading and adView follow the outstanding call on their own, so an answer can
     * arrive after the banner stopped being wanted.
     */
    class BannerAd {
        /**
         * True from bannerView.a() until either listener callback answers; it stops load() from
         * starting a second call while one is outstanding.
         */
        boolean loading;
        /**
         * Passed to BannerContainer.attach() as its top flag, so true puts the banner at the top
         * of the screen and false at the bottom.
         */
        boolean pendingVisible;
        com.fyber.ads.a.c_2 bannerView;
        BannerContainer container;
        private final int STATE_IDLE = 0;
        private final int STATE_LOADING = 1;
        private final int STATE_SHOWING = 2;
        private int state = STATE_IDLE;
        /**
         * A banner that arrived but has not been shown; show() clears it, so the next load after a
         * removal asks again.
         */
        com.fyber.ads.a.a_2 adView;
        /**
         * Both answers clear loading and end in onLoadComplete(), which shows the banner only if
         * one is still wanted; the last two callbacks do nothing.
         */
        final com.fyber.ads.a.b_2 listener = new com.fyber.ads.a.b_2() {

            @Override
            public void a(com.fyber.ads.a.a_2 bannerAd, String message) {
                log("AdFramework-Fyber:Banner:onAdError:" + message);
                loading = false;
                adView = null;
                unityCallback.notifyAdStatus(UnityCallback.AD_EVENT, 3, false);
                onLoadComplete();
            }

            @Override
            public void a(com.fyber.ads.a.a_2 bannerAd) {
                loading = false;
                adView = bannerAd;
                unityCallback.notifyAdStatus(UnityCallback.AD_EVENT, 3, adView != null);
                onLoadComplete();
            }

            @Override
            public void b(com.fyber.ads.a.a_2 bannerAd) {
            }

            @Override
            public void c(com.fyber.ads.a.a_2 bannerAd) {
            }
        };

        /**
         * bannerView and container exist only between the activity's onCreate and onDestroy
         * callbacks, so load(), show() and remove() need to run inside that window.
         */
        BannerAd() {

            AppGlobals.lifecycle.addListener(new LifecycleAdapter() {
                @Override
                public void onCreate(Bundle savedInstanceState) {
                    final Activity activity = AppGlobals.activity;
                    bannerView = BannerFactory.create(activity).a(listener);
                    container = new BannerContainer(activity, BannerAd.this);
                    container.addView(bannerView);
                }

                @Override
                public void onDestroy() {
                    bannerView.b();
                    adView = null;
                    loading = false;
                    state = STATE_IDLE;
                    // destroy() marks the container so its detach leaves the activity's content
                    // view untouched.
                    container.destroy();
                    container = null;
                    bannerView = null;
                }

            });
        }

        void setVisible(boolean visible) {
            // A showing banner is removed only when the requested placement differs, and the
            // removal leaves the state idle so the load below runs; repeating the current
            // placement does nothing, and a call while loading is ignored and keeps the earlier
            // placement.
            if( (state == STATE_SHOWING) && (pendingVisible != visible) ) {
                remove();
            }
            if( state == STATE_IDLE ) {
                pendingVisible = visible;
                load();
            }
        }

        void hide() {
            remove();
        }

        private void onLoadComplete() {
            // If hide() ran while loading, the state is idle and a loaded banner stays in adView,
            // so the next load() shows it without a new call.
            if( state == STATE_LOADING ) {
                if (adView == null) {
                    state = STATE_IDLE;
                } else {
                    show();
                }
            }
        }

        private void load() {
            state = STATE_LOADING;
            // When a call is already outstanding, only the state changes; its answer reaches
            // onLoadComplete(), which sees the loading state and either shows or resets.
            if( !loading ) {
                if (adView == null) {
                    loading = true;
                    bannerView.a();
                } else {
                    show();
                }
            }
        }

        private void show() {
            state = STATE_SHOWING;
            container.attach(pendingVisible);
            adView = null;
        }

        private void remove() {
            // Only a showing banner is detached and has b() called; a hide during loading just
            // drops back to idle.
            if( state == STATE_SHOWING ) {
                container.detach();
                bannerView.b();
            }
            state = STATE_IDLE;
        }

        /**
         * Called by BannerContainer when its popup opens or closes, with the popup height or 0.
         */
        void notifyVisibility(boolean visible, boolean top, int height) {
            unityCallback.notifyBannerVisibility(visible, top, height);
        }
    }

    /**
     * Uses one request listener for both an availability check and a launch, telling them apart by
     * showWhenReady, and a separate listener for currency queries.
     */
    class RewardedVideoAd {
        boolean currencyEnabled;
        boolean currencyPending;
        boolean showWhenReady;

        /**
         * When launching, an arriving intent is started with request code 524545 and a failure
         * reports unavailability; when only checking, success reports event 1 as available. Every
         * failure reports event 1 as unavailable.
         */
        final com.fyber.g.f requestListener = new com.fyber.g.f() {
            @Override
            public void a(com.fyber.g.g requestError) {
                log("AdFramework-Fyber:RewardedVideo:onRequestError:" + requestError);

                if (showWhenReady) {
                    unityCallback.notifyAvailable(false);
                }

                unityCallback.notifyAdStatus(UnityCallback.AD_EVENT, 1, false);
            }

            @Override
            public void a(Intent intent) {
                if (showWhenReady) {
                    AppGlobals.activity.startActivityForResult(intent, 524545);
                } else {
                    unityCallback.notifyAdStatus(UnityCallback.AD_EVENT, 1, true);
                }
            }

            @Override
            public void a(com.fyber.ads.b_2 adFormat) {
                if (showWhenReady) {
                    unityCallback.notifyAvailable(false);
                }
                unityCallback.notifyAdStatus(UnityCallback.AD_EVENT, 1, false);
            }
        };

            /**
             * A response forwards its a(), c() and b() values as a reward when currency is not
             * enabled or a query is pending, and otherwise reports a result of false, true; errors
             * report false together with the current currencyEnabled.
             */
            final com.fyber.g.j currencyListener = new com.fyber.g.j() {
                @Override
                public void a(com.fyber.g.g requestError) {
                    log("AdFramework-Fyber:VirtualCurrency:onRequestError:" + requestError);
                    unityCallback.notifyCurrencyResult(false, currencyEnabled);
                }

                @Override
                public void a(com.fyber.d.a_2 virtualCurrencyError) {
                    unityCallback.notifyCurrencyResult(false, currencyEnabled);
                }

                @Override
                public void a(com.fyber.d.b_2 virtualCurrencyResponse) {
                    if( !currencyEnabled || currencyPending ) {
                        unityCallback.notifyCurrencyReward(virtualCurrencyResponse.a(), virtualCurrencyResponse.c(), virtualCurrencyResponse.b());
                    } else {
                        unityCallback.notifyCurrencyResult(false, true);
                    }
                    currencyPending = false;
                }
            };

        void requestAvailability() {
            showWhenReady = false;
            log("AdFramework-Fyber:requestAvailability:RewardedVideo request");
            com.fyber.g.i.a(requestListener).a(AppGlobals.appContext);
        }

        void launchWithCurrency(String user) {
            showWhenReady = true;
            log("AdFramework-Fyber:launchRewardedVideoWithCurrency:RewardedVideo request");
            com.fyber.g.i.a(requestListener).a(AppGlobals.appContext);
        }

        public void onActivityResult(int request, int result, Intent intent) {

            log("AdFramework-Fyber:RewardedVideo:onActivityResult:code " + result);

            if (request == 524545) {

                if (result == Activity.RESULT_OK) {

                    String engagement_status = intent.getStringExtra("ENGAGEMENT_STATUS");
                    log("AdFramework-Fyber:RewardedVideo:onActivityResult:" + engagement_status);

                    if (engagement_status.equals("CLOSE_FINISHED")) {

                        // reset active currency status to idle
                        currencyEnabled = false;
                        currencyPending = false;

                        // With no currency pending in the callback, the reward is settled locally
                        // in this order: result true, false; a reward of 1.0 under lastKey;
                        // available; result false, true. Otherwise availability is reported and
                        // the currency is queried later.
                        if( !unityCallback.hasPendingCurrency() ) {

                            // report a unit reward directly
                            unityCallback.notifyCurrencyResult(true, false);
                            unityCallback.notifyCurrencyReward(1.0, unityCallback.lastKey, null);
                            unityCallback.notifyAvailable(true);
                            unityCallback.notifyCurrencyResult(false, true);
                        } else {

                            unityCallback.notifyCurrencyResult(true, false);
                            unityCallback.notifyAvailable(true);

                            // fetch the currency after a three second delay
                            final String currencyId = unityCallback.lastKey;
                            AppGlobals.handler.postDelayed(new Runnable() {
                                @Override public void run() {
                                    com.fyber.g.k request = com.fyber.g.k.a(currencyListener);
                                    if( currencyId != null ) {
                                        request = request.b(currencyId);
                                    }
                                    request.a(AppGlobals.appContext);
                                }
                            }, 3000);

                        }
                    } else if (engagement_status.equals("CLOSE_ABORTED")) {

                        // An aborted video still counts as available; the zero reward below is
                        // sent only when no currency is pending.
                        unityCallback.notifyAvailable(true);

                        // report a zero reward directly
                        if( !unityCallback.hasPendingCurrency() ) {
                            unityCallback.notifyCurrencyReward(0.0, unityCallback.lastKey, null);
                        }
                    } else {
                        // Any other engagement status, and any result other than RESULT_OK,
                        // reports unavailability and event 1 as false.
                        unityCallback.notifyAvailable(false);
                        unityCallback.notifyAdStatus(UnityCallback.AD_EVENT, 1, false);
                    }
                } else {
                    unityCallback.notifyAvailable(false);
                    unityCallback.notifyAdStatus(UnityCallback.AD_EVENT, 1, false);
                }
            }
        }

        public void requestWithCurrency(String user) {
            // Marks a query as pending so the currency response is forwarded as a reward, and
            // reports a result of true, true before sending.
            currencyPending = true;
            unityCallback.notifyCurrencyResult(true, true);
            com.fyber.g.k request = com.fyber.g.k.a(currencyListener);
            if( user != null ) {
                request = request.b(user);
            }
            request.a(AppGlobals.appContext);
        }
    }
}
