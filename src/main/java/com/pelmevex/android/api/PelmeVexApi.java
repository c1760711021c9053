/*
 * Entry point for loading and showing zone ads. onResume stores the application context and tracks
 * a resume event, load builds and runs an ad on a new thread, and show plays the latest ad created
 * for a zone. The private load reads the manifest to choose a vast or pelmevex ad and gives a
 * PelmeVex ad a URL and HTML for the site and zone. It then runs the workflow registered for the
 * ad with an HTTP fetcher; an exception there marks the ad as failed.
 */
package com.pelmevex.android.api;

import android.app.Activity;
import android.content.Context;

import com.pelmevex.android.PelmeVexSdk;
import com.pelmevex.android.ad.AbstractAd;
import com.pelmevex.android.ad.AdConfig;
import com.pelmevex.android.ad.AdFactory;
import com.pelmevex.android.ad.Completable;
import com.pelmevex.android.ad.HttpFetcher;
import com.pelmevex.android.ad.PelmeVexAd;
import com.pelmevex.android.ad.VastWorkflow;
import com.pelmevex.android.ad.WorkflowRegistry;
import com.pelmevex.android.ad.WorkflowStep;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.ad.AdSource;
import com.pelmevex.android.service.ad.Manifest;
import com.pelmevex.android.service.ads.AdServiceFactory;
import com.pelmevex.android.service.ads.DebugLog;
import com.pelmevex.android.service.support.api.AdComponents;
import com.pelmevex.android.service.support.api.ParamResolver;
import com.pelmevex.android.tracking.TrackerRegistry;

import java.util.HashMap;

/**
 * Loads and shows the ad of a zone, and follows the app's resume.
 */
public class PelmeVexApi {
    private static final PelmeVexApi instance = new PelmeVexApi();

    public static PelmeVexApi getInstance() {
        return instance;
    }

    public void onResume(Context context) {
        // The application context is stored rather than the activity, and the private load reads
        // this stored value.
        PelmeVexService.context = context.getApplicationContext();
        TrackerRegistry.getInstance().trackEvent("OnResume", "", null);
    }

    /** Loads an ad off the UI thread; ad-did-load or ad-did-fail tell the outcome. */
    public void load(Context context, final String zone, final HashMap<String, String> params) {
        // The context argument is not passed on; the loading thread uses the context stored by
        // onResume.
        new Thread(new Runnable() {
            @Override
            public void run() {
                load(zone, params);
            }
        }).start();
    }

    public void show(Activity activity, String zone) {
        // Shows whichever ad a load last created for the zone.
        PelmeVexSdk.getAdController(zone).show(activity, false);
    }

    /** The manifest's ad source picks the workflow: vast, else pelmevex (doubleclick, mapped). */
    private void load(String zone, HashMap<String, String> params) {
        final Context context = PelmeVexService.context;
        // The call's params are merged into the service's request parameters before the manifest
        // is read.
        PelmeVexService.getRequestParams().putAll(params);
        if (params.get("uid") != null) {
            PelmeVexService.setUid(params.get("uid"));
        }
        AdComponents services = AdServiceFactory.getInstance(context);
        Manifest manifest = services.getLoader().getRequest();
        AdSource source = manifest.getAdSource();
        // A manifest with no developer gives an empty site id.
        String site = manifest.getDeveloper() == null ? "" : manifest.getDeveloper().getSiteId();
        // Example: a source type of vast gives a vast ad; a null source or any other type gives
        // pelmevex.
        String type = source != null && "vast".equals(source.getSourceType()) ? "vast" : "pelmevex";
        final AbstractAd ad = AdFactory.getInstance().createAd(type, new AdConfig(site, zone, params));
        // Tracked before the try, so the request is recorded even when setup fails.
        TrackerRegistry.getInstance().trackEvent("OnAdRequested", zone, ad);
        try {
            ad.setHandler(source);
            // Only PelmeVex ads get a URL and HTML from the resolver, both keyed by site and zone.
            if (ad instanceof PelmeVexAd) {
                ParamResolver resolver = services.getController().getResolver();
                ad.setUrl(resolver.lookup(site, zone));
                ad.setHtml(resolver.resolve(site, zone));
            }
            WorkflowStep workflow = WorkflowRegistry.getInstance().getWorkflow(ad.getWorkflowName());
            // Only a vast workflow gets a failure handler here; it marks this ad as failed using
            // the context read at the start of the load.
            if (workflow instanceof VastWorkflow) {
                ((VastWorkflow) workflow).setFailureHandler(new Completable() {
                    @Override
                    public void complete() {
                        ad.notifyFailed(context);
                    }
                });
            }
            workflow.run(ad, new HttpFetcher(services));
        } catch (Exception e) {
            DebugLog.pelmeVexApiError("loading zone " + zone + " failed", e);
            ad.notifyFailed(context);
        }
    }
}
