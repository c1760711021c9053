/*
 * Keeps, per lifecycle event name, the tracker requests to fire, and sends them off the caller's
 * thread. loadTrackers turns a JSON array of tracker definitions into TrackerRequest objects,
 * fills their load-time macros from MacroRegistry and registers each one under its trigger events.
 * It adds a built-in "apptrak" tracker when the definitions hold none. trackEvent looks up an
 * event's trackers, clones the ad state once and posts one send per tracker to a WorkerLooper
 * thread. The dispatcher must be started before trackEvent posts; getInstance and getCopy start it
 * on the singleton they create.
 */
package com.pelmevex.android.tracking;

import com.pelmevex.android.ad.AbstractAd;
import com.pelmevex.android.service.ads.DebugLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Event name := tracker Event tracker := url of tracker, with zero or more
 * replacement parameters (along with method call.)
 */
public class TrackerRegistry implements Cloneable
{
    private static TrackerRegistry instance;
    /**
     * Accepted event names; addTracker drops any other name, and the default tracker registers for
     * each of them except OnTargeting.
     */
    public static final HashSet<String> eventNames;
    private final WorkerLooper dispatcher;
    private boolean initialized;
    /**
     * True once an "apptrak" definition has been loaded or the default tracker added; this stops
     * loadTrackers adding the default again.
     */
    private boolean hasApptrak;

    static
    {
        eventNames = new HashSet<String>();
        eventNames.add("OnInit");
        eventNames.add("OnStarted");
        eventNames.add("OnResume");
        eventNames.add("OnPause");
        eventNames.add("OnAdRequested");
        eventNames.add("AdReturned");
        eventNames.add("OnMediationRequested");
        eventNames.add("OnMediationReturned");
        eventNames.add("OnMediationFailed");
        eventNames.add("OnAdReady");
        eventNames.add("OnAdShowing");
        eventNames.add("OnAdClosed");
        eventNames.add("OnAdRewarded");
        eventNames.add("OnDestroyed");
        eventNames.add("OnManifestLoaded");
        eventNames.add("OnAdProviderChange");
        eventNames.add("OnAdUnavailable");
        eventNames.add("OnBackPressed");
        eventNames.add("OnTargeting");
    }

    /**
     * Trackers per event name, in registration order. One TrackerRequest can appear under several
     * events, and a repeated trigger adds it twice, so it is sent twice.
     */
    public Hashtable<String, ArrayList<TrackerRequest>> trackersByEvent = new Hashtable<String, ArrayList<TrackerRequest>>();

    public TrackerRegistry()
    {
        dispatcher = new WorkerLooper();
        initialized = false;
    }

    /**
     * Creates the event's list on first use; unknown event names are only logged.
     */
    public void addTracker(String eventName, TrackerRequest tracker)
    {
        if (eventNames.contains(eventName) == false)
        {
        	DebugLog.info("TRACKERS", "undefined event name " + eventName + ". Not registering tracker "
                    + tracker.getTrackerType());
        }
        else
        {
            ArrayList<TrackerRequest> trackers = trackersByEvent.get(eventName);
            if (trackers == null)
            {
                trackers = new ArrayList<TrackerRequest>();
                trackersByEvent.put(eventName, trackers);
            }
            DebugLog.info("TRACKERS", "adding tracker with url " + tracker.getUrl() + " at event " + eventName);
            trackers.add(tracker);
        }
    }

    /**
     * Does nothing beyond logging when no tracker is registered for the event. value is passed
     * unchanged to every send for the event.
     */
    public void trackEvent(final String eventName,final String value,  AbstractAd adState)
    {
        ArrayList<TrackerRequest> trackers = trackersByEvent.get(eventName);

        if (trackers == null)
        {
        	
        	DebugLog.info("TRACKERS", "no trackers set for event " + eventName);
        }
        else
        {
            // the trackers work on a copy of the ad state
            try
            {
                // One clone is made per call and shared by every tracker of this event, so later
                // changes to the caller's ad do not reach queued sends; a null ad state stays
                // null.
                final AbstractAd adState2 = adState != null ? (AbstractAd) adState.clone() : null;
                for (final TrackerRequest tracker : trackers)
                {
                    // Each send runs later on the dispatcher thread, in posting order.
                    Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Catching Throwable keeps a failing tracker, including its network
                            // and URI errors, from ending the looper thread and the sends queued
                            // after it.
                            try
                            {
                            	 DebugLog.trackerInfo("TRACKER "+tracker.getTrackerType());
                            	 tracker.send(eventName, value, MacroRegistry.getInstance(), adState2);
                            }
                            catch (Throwable t)
                            {
                                DebugLog.info("TRACKERS", "problem encountered dispatching tracking event ", t);
                            }
                        }
                    };
                    // Throws NullPointerException if the dispatcher has not started.
                    dispatcher.post(runnable);
                }
            }
            catch (CloneNotSupportedException e)
            {
                // If cloning fails, no tracker for this event is posted.
                DebugLog.info("TRACKERS", "unable to duplicate ad state object for trackers. not posting events",e);
            }

        }
    }

    /**
     * Each array element is handled in its own try, so a malformed definition is logged and
     * skipped while the rest still load.
     */
    public void loadTrackers(JSONArray array)
    {

        for (int i = 0; i < array.length(); i++)
        {
            try
            {
                JSONObject jsonObject = array.getJSONObject(i);
                // tracker_type, url and method are required; a missing one throws and skips the
                // element.
                String type = jsonObject.getString("tracker_type");
                String url = jsonObject.getString("url");
                String method = jsonObject.getString("method");
                // no_send_on_do_not_track is optional and defaults to false.
                boolean doNotTrackCheck = jsonObject.has("no_send_on_do_not_track") ? jsonObject.getBoolean("no_send_on_do_not_track") : false;

                // only GET trackers are accepted
                if ("GET".equalsIgnoreCase(method) == false)
                {
                	DebugLog.info("TRACKERS", "unsupported method " + method + " received for tracker " + type);
                }
                else
                {

                    // headers stays null without a "header" object. Its values may be macro
                    // tokens, which TrackerRequest resolves on each send.
                    Map<String, String> headers = null;
                    if (jsonObject.has("header"))
                    {
                        headers = new Hashtable<String, String>();

                        JSONObject headerJson = jsonObject.getJSONObject("header");
                        Iterator<String> i2 = headerJson.keys();
                        while (i2.hasNext())
                        {
                            String key = i2.next();
                            headers.put(key, headerJson.getString(key));
                        }
                    }

                    MacroRegistry registry = MacroRegistry.getInstance();

                    // Load-time substitution replaces each token from trackerMacros with its
                    // URL-encoded value, or removes it when unset; for example, %OS% becomes
                    // "Android". Tokens outside that list, such as %EVENT_NAME%, %VALUE%, %RAND%
                    // and %ZONE%, are left for send time.
                    for (String macro : MacroRegistry.trackerMacros)
                    {
                        String value = registry.getValue(macro);
                        if (value == null)
                        {
                            url = url.replace(macro, "");
                        }
                        else
                        {
                            url = url.replace(macro, URLEncoder.encode(value, "UTF-8"));
                        }
                    }
                    DebugLog.trackerInfo("Tracker URL " + url);

                    // One request object serves every trigger of this definition.
                    TrackerRequest tracker = new TrackerRequest(type, url, headers, doNotTrackCheck);

                    // triggers is required; without it the element is skipped after the request is
                    // built, so nothing is registered.
                    JSONArray triggers = jsonObject.getJSONArray("triggers");
                    for (int j = 0; j < triggers.length(); j++)
                    {
                        JSONObject trigger = triggers.getJSONObject(j);

                        // Trigger events not in eventNames are dropped by addTracker.
                        addTracker(trigger.getString("event"), tracker);
                    }
                    // Any loaded definition of type "apptrak" suppresses the default tracker.
                    if (!hasApptrak && type.equals("apptrak"))
                    {
                        hasApptrak = true;
                    }
                }
            }
            catch (Exception e)
            {
            	DebugLog.info("TRACKERS", "problem encountered processing tracker",e);
            }
        }

        // An empty array, or one without an "apptrak" definition, still gets the built-in tracker.
        if (!hasApptrak)
        {
            addDefaultTracker();
        }

    }

    /**
     * Builds the fallback "apptrak" tracker, whose base address can be overridden with the
     * pelmevex.metrics.url system property. On any exception it logs and leaves hasApptrak false,
     * so a later loadTrackers call tries again.
     */
    private void addDefaultTracker()
    {
        try
        {
            Map<String, String> headers = new HashMap<String, String>();

            // The header holds the token itself; TrackerRequest resolves it from MacroRegistry on
            // each send.
            headers.put("User-Agent", "%USER_AGENT%");

            MacroRegistry registry = MacroRegistry.getInstance();

            String url = System.getProperty("pelmevex.metrics.url", "https://metrics.example/v2/metrics/?")

            + "adsvrLineItemID=%LINE_ITEM_ID%&"

            + "adsvrAdvertiserID=%ADVERTISER_ID%&"

            + "adsvrOrderID=%ORDID%&"

            + "adsvrCreativeID=%CRID%&"

            + "adsvrPropertyAdUnit=%PROPERTY%&"

            + "adsvrZoneAdUnit=%ZONE%&"

            + "mbrixAppKey=%APP_ID%&"

            + "mbrixDeviceID=%DEVICE_ID%&"

            + "mbrixVideoDuration=%VIDEO_DURATION%&"

            + "mbrixHost=%DFP_URL%&"

            + "mbrixSDKVersion=%SDK_VERSION%&" 
            
            + "mbrixSDKBuild=%SDK_BUILD_VERSION%&"

            + "mbrixOS=%OS%&"
            
            + "mbrixPlatform=%PLATFORM%&"
            

            + "mbrixAction=%EVENT_NAME%&"

            + "mbrixClientTimeStamp=%TIME_STAMP%&"

            + "mbrixClientWidth=%SCREEN_WIDTH%&"

            + "mbrixClientHeight=%SCREEN_HEIGHT%&"

            + "mbrixAppSession=%SESSION_ID%&"
            
            + "mbrixValue=%VALUE%";

            // Same load-time pass as in loadTrackers. %APP_ID%, %SESSION_ID%, %TIME_STAMP% and the
            // other trackerMacros tokens are fixed now. %LINE_ITEM_ID%, %ADVERTISER_ID%, %ORDID%,
            // %CRID%, %ZONE%, %VIDEO_DURATION%, %DFP_URL%, %EVENT_NAME% and %VALUE% stay for
            // TrackerRequest.
            for (String macro : MacroRegistry.trackerMacros)
            {
                String value = registry.getValue(macro);
                if (value == null)
                {
                    url = url.replace(macro, "");
                }
                else
                {
                    url = url.replace(macro, URLEncoder.encode(value, "UTF-8"));
                }
            }
            TrackerRequest tracker = new TrackerRequest("apptrak", url, headers, false);

            // Registers under every event but OnTargeting, so targeting responses come only from
            // configured trackers.
            for (String eventName : eventNames)
            {
                if (!eventName.equals(("OnTargeting")))
                {
                    addTracker(eventName, tracker);
                }
            }

            hasApptrak = true;
        }
        catch (Exception e)
        {
        	
        	DebugLog.info("TRACKERS", "problem encountered processing tracker",e);
        	
        }
    }

    /**
     * Idempotent; the call returns once the worker thread's handler exists.
     */
    public void startDispatcher()
    {

        if (!dispatcher.isStarted())
        {
            dispatcher.start();
        }

    }

    /**
     * Replaces the singleton; the supplied registry's dispatcher must already be started before
     * trackEvent is used on it.
     */
    public static synchronized void setInstance(TrackerRegistry instance)
    {
        TrackerRegistry.instance = instance;
    }

    /**
     * Returns a new registry that shares the singleton's worker thread but starts with no trackers
     * and hasApptrak false, so loadTrackers on it fills it independently.
     */
    public static synchronized TrackerRegistry getCopy()
    {
        if (instance == null)
        {
            instance = new TrackerRegistry();
            instance.startDispatcher();
        }
        return new TrackerRegistry(instance);
    }

    /**
     * Lazily creates the singleton and starts its dispatcher so trackEvent can post straight away.
     */
    public static synchronized TrackerRegistry getInstance()
    {
        if (instance == null)
        {
            instance = new TrackerRegistry();
            instance.startDispatcher();
        }
        return instance;
    }

    /**
     * Copies only the dispatcher and the initialized flag; trackersByEvent comes from its field
     * initializer.
     */
    public TrackerRegistry(TrackerRegistry base)
    {
        dispatcher = base.dispatcher;
        initialized = base.initialized;
    }



}
