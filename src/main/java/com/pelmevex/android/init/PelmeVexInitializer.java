/*
 * Starts the SDK in two steps that must run in order: bind sets the shared service context and
 * instance and registers the ad page's script type, and start reads that context. start registers
 * one local broadcast receiver for the seven SDK actions and turns each broadcast into a listener
 * callback, using the adunit extra as the zone. It then configures the ad loader, runs it and
 * sends pending attributions. The receiver is kept in a field, so a repeated start unregisters the
 * previous listener instead of adding a second one.
 */
package com.pelmevex.android.init;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.pelmevex.android.service.AdViewActivity;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.ads.AdServiceFactory;
import com.pelmevex.android.service.ads.AttributionSender;
import com.pelmevex.android.service.scripting.ScriptBridge;
import com.pelmevex.android.service.support.api.AdComponents;
import com.pelmevex.android.service.support.api.AdLoader;
import com.pelmevex.android.tracking.TrackerRegistry;

/**
 * Starts the SDK: binds it to the app, loads the manifest from the base URL and forwards the
 * SDK's broadcasts to the app's listener.
 */
public class PelmeVexInitializer {
    /**
     * Eager singleton; its single receiver field is what lets a later start call drop the first
     * listener.
     */
    private static final PelmeVexInitializer instance = new PelmeVexInitializer();
    /**
     * Only these actions reach onReceive; device-initialized has no case of its own in the switch
     * and is handled by the default branch.
     */
    private static final String[] actions = {"ad-did-close", "ad-did-load", "ad-did-reward", "ad-did-show",
            "ad-did-click", "ad-did-fail", "device-initialized"};
    private BroadcastReceiver receiver;

    public static PelmeVexInitializer getInstance() {
        return instance;
    }

    /** Binds the SDK to the app and registers the ad view's script type. */
    public void bind(Activity activity) {
        // The static field holds the application context, not the activity, so it outlives any
        // single activity.
        PelmeVexService.context = activity.getApplicationContext();
        // Replaces any earlier service, so ads registered and values set before a repeated bind
        // are discarded.
        PelmeVexService.instance = new PelmeVexService(PelmeVexService.context);
        // After this, an ad page can construct pelmevex.Events, whose close and reward calls reach
        // the AdViewActivity being shown.
        ScriptBridge.getInstance().registerType("pelmevex", AdViewActivity.Events.class);
    }

    /**
     * bind must come first, because the context read here and the instance used by setAppId are
     * both set there.
     */
    public void start(Activity activity, String baseUrl, String appId, final AdEventsListener listener) {
        Context context = PelmeVexService.context;
        // A null app id is stored as "".
        PelmeVexService.setAppId(appId);

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        // Without this unregister, a repeated start would deliver every broadcast to both the old
        // and the new listener.
        if (receiver != null) {
            broadcasts.unregisterReceiver(receiver);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The adunit extra is read for every action, but onStarted ignores it and uses the
                // message extra.
                String zone = intent.getStringExtra("adunit");
                switch (intent.getAction()) {
                    case "ad-did-close": listener.onAdClosed(zone); break;
                    case "ad-did-load": listener.onAdLoaded(zone); break;
                    case "ad-did-reward": listener.onAdRewarded(zone); break;
                    case "ad-did-show": listener.onAdShown(zone); break;
                    case "ad-did-click": listener.onAdClicked(zone); break;
                    case "ad-did-fail": listener.onAdFailed(zone); break;
                    // Only device-initialized arrives here; its message is the last reported error
                    // text, or else the action name, as written by PelmeVexService.sendEvent.
                    default: listener.onStarted(intent.getStringExtra("message"));
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        broadcasts.registerReceiver(receiver, filter);

        // the tracker thread starts before the manifest's first events
        TrackerRegistry.getInstance();
        // The loader gets the base URL, the app id as its source, the cache's file and the
        // controller, all set before execute starts the manifest load.
        AdComponents services = AdServiceFactory.getInstance(context);
        AdLoader loader = services.getLoader();
        loader.setAdUrl(baseUrl);
        loader.setSource(appId);
        loader.setCacheFile(services.getCache().getFile());
        loader.setController(services.getController());
        loader.execute();
        // Pending attributions are sent after the manifest load has been started.
        new AttributionSender().sendPending();
    }
}
