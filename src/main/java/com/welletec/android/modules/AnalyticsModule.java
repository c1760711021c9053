/*
 * Sends analytics events to Flurry and Countly, which are set up in a fixed order. The static init
 * call sets up Flurry once and sets the shared initialised flag. initCountly must come after it
 * and registers a lifecycle listener that starts and stops Countly sessions. setServerUrl only
 * stores a URL, and updateCountly applies it on the next resume, pause or initCountly. recordEvent
 * turns an alternating key/value array into a map and sends it to each service selected by the
 * flag bits, where bit 1 is Flurry and bit 2 is Countly. dispatch unpacks a numeric command and
 * its argument array into these calls.
 */
package com.welletec.android.modules;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.Keep;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.welletec.fatapptrunk.AppGlobals;
import com.welletec.fatapptrunk.NativeLibraries;
import com.welletec.fatapptrunk.lifecycle.LifecycleAdapter;

import ly.count.android.sdk.Countly;
import ly.count.android.sdk.DeviceId;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsModule {
	/**
	 * Set by initFlurry whether or not a Flurry identifier was given, so one init call is enough
	 * for initCountly to proceed.
	 */
	static private boolean initialised = false;

	AnalyticsModule()
	{
		if("unityplugin".equals("aggregate")) {
			try {
				NativeLibraries.PerformReLink(AppGlobals.appContext, "fatappanalytics");
			} catch (IOException | PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Command 0 is setServerUrl and 1 is initCountly, each taking data[0]. Command 2 expects six
     * elements in the order flags, event type, count, sum, id, segments. A wrong element type
     * throws ClassCastException, and unknown ids are ignored.
     */
    @Keep
    private void dispatch(int commandId, Object[] data) {
        switch(commandId) {
            case 0 :        // setServerUrl
                setServerUrl((String)data[0]);
                break;
            case 1 :        // initCountly
                initCountly((String)data[0]);
                break;
            case 2 : {      // recordEvent
                recordEvent((int)data[0],(int)data[1],(int)data[2],(double)data[3],(String)data[4],(String[])data[5]);
            }
            break;
        }
    }

	/**
	 * Only stores the URL; Countly is not re-initialised until updateCountly next runs.
	 */
	void setServerUrl(String url) {
		countlyServerUrl = url;
	}

	private String countlyAppKey = "";
	private String countlyServerUrl = "";
	/**
	 * The URL last applied by updateCountly. It starts empty, so while the server URL is also
	 * empty nothing changes and Countly stays disabled.
	 */
	private String lastServerUrl = ""; 
	
	/**
	 * Static flags shared by every instance and read by recordEvent before sending to either
	 * service.
	 */
	static private boolean flurryEnabled = false;
	static private boolean countlyEnabled = false;
	
	static private boolean debugLogging = false;
	static void log(String message)
	{
		if(debugLogging)
		{
			Log.i("FatApp", "Analytics:"+message);
		}
	}
	
	static private void initFlurry(String identifier, boolean debugMode, Context context)
	{
		// debugLogging is set even when no identifier is given, so the debug flag passed to init
		// still controls log() and Countly debug output.
		debugLogging = debugMode;
		
		if(identifier != null && !identifier.equals(""))
		{
		    FlurryAgent.Builder builder = new FlurryAgent.Builder()
		    		.withLogEnabled(debugMode);
		    if(debugMode)
		    {
		    	builder.withLogLevel(Log.INFO);
		    }
		    builder.build(context,  identifier);
		    // Flurry sessions follow the activity: one starts on each resume and ends on each
		    // pause.
		    AppGlobals.lifecycle.addListener(new LifecycleAdapter()
		        {
		        	@Override
		        	public void onResume()
		        	{
		        		FlurryAgent.onStartSession(AppGlobals.activity);
		        	}
		        	
		        	@Override
		        	public void onPause()
		        	{
		        		FlurryAgent.onEndSession(AppGlobals.activity);
		        	}
		        });
		    flurryEnabled = true;
		}
		else
		{
			Log.i("FatApp", "Analytics:not initialising Flurry : flurry identifier has not been supplied");
		}
		
		// Set in both branches, so a call with an empty identifier still blocks any later init
		// from enabling Flurry.
		initialised = true;
	}
	
	@Keep
	static public void init(String flurryId, boolean debugMode)
	{
	    // Only the first call has any effect; later calls with a different identifier or debug
	    // mode are ignored.
	    if (!initialised) {
            initFlurry(flurryId, debugMode, AppGlobals.activity);
        }
	}
	
	void updateCountly()
	{
		// Acts only when the URL changed since the last call. For example, going from "" to a
		// server URL calls Countly init once and sets the flag, while going back to "" only clears
		// the flag.
		if(!lastServerUrl.equals( countlyServerUrl ))
		{
			if(countlyServerUrl.isEmpty())
			{
				log("disabling logging to countly");
				countlyEnabled = false;
			}
			else
			{
				log("enabling logging to countly server "+countlyServerUrl);
				
				Countly.sharedInstance().init( AppGlobals.appContext, countlyServerUrl, countlyAppKey, null, DeviceId.Type.ADVERTISING_ID);
				countlyEnabled = true;
			}

			lastServerUrl = countlyServerUrl;
		}
	}
	
	void initCountly(String appId)
	{	
		// init must have run first, otherwise this throws.
		if(!initialised)
		{
			Log.i("FatApp", "Analytics:developer error:oneTimeInit() not called");
			throw new RuntimeException();
		}
		
		// A null or empty app ID leaves Countly off and registers no listener.
		if(appId != null && appId.length() > 0)
		{
			if(debugLogging)
			{
				log("enabling countly debug output");
				Countly.sharedInstance().setLoggingEnabled( true );
			}
			
			countlyAppKey = appId;
			
		    // On resume the URL is checked before starting the session, so a URL set while paused
		    // is used at once. On pause the session is stopped under the old state before the URL
		    // is re-checked.
		    AppGlobals.lifecycle.addListener(new LifecycleAdapter()
		        {
		        	@Override
		        	public void onResume()
		        	{
		        		updateCountly();
					    if(countlyEnabled) {
						    Countly.sharedInstance().onStart(AppGlobals.activity);
					    }
		        	}
		        	
		        	@Override
		        	public void onPause()
		        	{
					    if(countlyEnabled)
					    {
						    Countly.sharedInstance().onStop();
					    }
					    updateCountly(); // note: this may toggle the flag
		        	}
		        });
		    
		    // Applies any URL already set through setServerUrl, so Countly can be enabled before
		    // the first lifecycle event arrives.
		    updateCountly(); // this may enable the flag

		}
		else
		{
			Log.i("FatApp", "Analytics:not initialising Countly : app ID has not been supplied");
		}
	}

    /**
     * Segments are read as key, value, key, value. For ["a","1","b","","c","2"] only a=1 is kept
     * because the empty value stops the scan, and an odd trailing key is dropped.
     */
    void recordEvent( int flags,int eventType,int count,double sum,String id,String[] segments )
    {
	    Map<String, String> segmentation = new HashMap<String, String>();
	    for (int i = 0; i < segments.length; i += 2)
	    {
		    if (i + 1 < segments.length)
		    {
			    if (segments[i].length() != 0 && segments[i + 1].length() != 0)
			    {
				    segmentation.put(segments[i], segments[i + 1]);
			    }
			    else
			    {
				    // an empty key or value ends the segmentation list
				    break;
			    }
		    }
		    else
		    {
			    break;
		    }
	    }

        log("mask:" + flags + ":event:" + id);

	    // Bit 1 selects Flurry: event type 0 logs a plain event, 1 starts a timed event, 2 ends
	    // it, and other types send nothing.
	    if( (flags & 1) !=0 && flurryEnabled)
	    {
		    if(eventType==0) {
			    boolean success = FlurryAgent.logEvent(id, segmentation, false);
			    log("flurry:logEvent:" + success);
		    } else if(eventType==1) {
			    boolean success = FlurryAgent.logEvent(id, segmentation, true);
			    log("flurry:logEvent:" + success);
		    } else if(eventType==2) {
			    FlurryAgent.endTimedEvent(id, segmentation);
			    log("flurry:endTimedEvent");
		    }
	    }

	    // Bit 2 selects Countly, which records only event type 0; count and sum are used only
	    // here. With flags 3, a type-0 event goes to both services.
	    if( (flags & 2)!=0 && countlyEnabled )
	    {
            if(eventType==0) {
			    Countly.sharedInstance().recordEvent(id, segmentation, count, sum );
			    log("countly:recordEvent");
		    }
	    }
    }

}
