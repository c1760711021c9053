package com.pelmevex.android.ad;

import android.content.Context;
import android.content.Intent;

import com.pelmevex.android.service.AdViewActivity;
import com.pelmevex.android.service.ad.AdSource;
import com.pelmevex.android.service.ads.DebugLog;
import com.pelmevex.android.service.support.util.DeviceUtils;
import com.pelmevex.android.tracking.TrackerRegistry;

import java.util.HashMap;

/**
 * Base class representing the common state that every ad has and manipulates.
 *
 */
public abstract class AbstractAd implements Cloneable {

    /**
     * Substitution values keyed by placeholder tokens such as %ZONE%; a later setter for the same
     * token overwrites the earlier value.
     */
    private HashMap<String, String> macros = new HashMap<String, String>();

    public static enum AdState {

        /**
         * Ad instantiated and not attempted to be loaded.
         */
        CREATED(-1),
        
        /**
         * Ad has been successfully loaded without errors. 
         * Interpreted the same as {@code READY}
         */
        DID_LOAD(0),
        
        /**
         * An error was encountered when loading the ad.
         */
        DID_FAIL(1),
        
        /**
         * Ad information has been successfully loaded.  Ad is ready for display.
         */
        READY(2),
        
        /**
         * Ad is being shown.
         */
        SHOW(3),
        
        /**
         * Ad is closed.
         */
        CLOSE(4),
        
        /**
         * Ad is about to be cleaned up.
         */
        WILL_CLEANUP(5),
        
        /**
         * Ad has been destroyed.
         */
        DESTROYED(6);

        /**
         * Numeric code for each state, starting at -1 for CREATED; nothing in this class reads it.
         */
        final int value;
        
        private AdState(int value) {
            this.value = value;
        }
    }

    /**
     * Tells whether the ad was shown
     */
    protected boolean shown;

    /**
     * Creation time in milliseconds.
     */
    protected Long createdTime;
    
    /**
     * Ad State
     */
    protected volatile AdState state;

    private final AdConfig zone;
    private final String workflowName;

    private AdSource handler;

    /**
     * Reads zone.getName() for the %ZONE% macro, so zone must not be null even though
     * getZoneName() tolerates null.
     */
    public AbstractAd(AdConfig zone, String workflowName) {
        this.workflowName = workflowName;
        this.zone = zone;
        // assume creation
        state = AdState.CREATED;
        shown = false;
        createdTime = System.currentTimeMillis();
        
        macros.put("%WORKFLOW%", workflowName);
        macros.put("%ZONE%", zone.getName());
        
    }

    public String getWorkflowName()
    {
        return workflowName;
    }

    /**
     * Ad URL.
     */
    public String url;
    
    /**
     * Passing null clears every zone parameter; otherwise entries are merged in and existing keys
     * are overwritten. This writes through to the shared zone map.
     */
    public void updateParams(HashMap<String, String> params) {
    	if (params == null) {
    		zone.getParams().clear();
    	} else {
    		for (String k : params.keySet()) {
    			zone.getParams().put(k, params.get(k));
    		}
    	}
    }
    
    /**
     * Returns the zone's own map, not a copy, so callers that modify it change the zone.
     */
    public HashMap<String, String> getParams() {
    	return zone.getParams();
    }

    public String getZoneName() {
        return zone != null && zone.getName() != null ? zone.getName() : "";
    }
    public String getZone() {
    	return zone.getId();
    }
    
    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url != null ? url : "";
    }

    /**
     * Order id, also exposed as the %ORDID% macro.
     */

    public String orderId;
    /**
     * A null orderId still puts the %ORDID% key, with a null value, while getOrderId() returns an
     * empty string.
     */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
        macros.put("%ORDID%", orderId);
    }

    public String getOrderId() {
        return orderId == null ? "" : orderId;
    }

    /**
     * Line item name, also exposed as the %ADVERTISER_ID% macro.
     */
    public String lineItemName;
    /**
     * Sets the %ADVERTISER_ID% macro, which trackers also fill from getLineItemName().
     */
    public void setLineItemName(String lineItemName) {
        this.lineItemName = lineItemName;
        macros.put("%ADVERTISER_ID%", lineItemName);
    }

    public String getLineItemName() {
        return lineItemName == null ? "" : lineItemName;
    }
    
    /**
     * Crid, also exposed as the %CRID% macro.
     */
    public String crid;
    /**
     * Shares %CRID% with setCreativeId; the last call wins.
     */
    public void setCrid(String crid) {
        this.crid = crid;
        macros.put("%CRID%", crid);
    }

    public String getCrid() {
        return crid == null ? "" : crid;
    }

    /**
     * Line item id, also exposed as the %LINE_ITEM_ID% macro.
     */
    public String lineItemId;
    /**
     * Sets the %LINE_ITEM_ID% macro.
     */
    public void setLineItemId(String lineItemId) {
        this.lineItemId = lineItemId;
        macros.put("%LINE_ITEM_ID%", lineItemId);
    }

    public String getLineItemId() {
        return lineItemId == null ? "" : lineItemId;
    }

    public boolean skipEnabled;

    /**
     * HTML content of the ad.
     */
    protected volatile String html;

    /**
     * Shallow copy: the clone shares the macros map and the zone with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Track whether the ad was shown
     */
    public boolean isShown() {
        return shown;
    }

    /**
     * Check if the ad is finished or has encountered an error
     */
    public boolean isClosed() {
        // The same state test runs twice, once for the log and once for the result. Because state
        // is volatile, the logged value and the returned value can differ.
        DebugLog.adControllerInfo("url: " + getUrl() + ", " + "isClosed: "
                + (state == AdState.CLOSE || state == AdState.WILL_CLEANUP
                        || state == AdState.DESTROYED));
        return state == AdState.CLOSE || state == AdState.WILL_CLEANUP
                || state == AdState.DESTROYED;
    }

    /**
     * DID_LOAD and READY both count as ready, here and in show().
     */
    public boolean isReady() {
        DebugLog.adControllerInfo("url: " + getUrl() + ", " + "isReady: "
                + (state == AdState.DID_LOAD || state == AdState.READY));
        
        return state == AdState.DID_LOAD || state == AdState.READY;
    }

    /**
     * Check if the ad has encountered an error at any point in the workflow
     */
    public boolean isFailed() {
        DebugLog.adControllerInfo("url: " + getUrl() + ", " + "isFailed: "
                + (state == AdState.DID_FAIL));
        return state == AdState.DID_FAIL;
    }

    /**
     * Updates the state to be in an error state.  Repeated calls after the
     * first failure are ignored.
     */
    public synchronized void notifyFailed(Context context) {
        // Guarded by synchronized so that concurrent callers send only one failure notification.
        if (state == AdState.DID_FAIL) {
            DebugLog.adControllerInfo("ad already failed. dropping additional - notifyFailed call");
            return;
        }
        state = AdState.DID_FAIL;
        DebugLog.adControllerInfo("notifyFailed");
        AdBroadcaster.getInstance().notifyAdUnavailable(context, this);
    }

    /**
     * Updates the state to be closed has been achieved.
     */
    public void notifyClose() {
        // Writes the state directly, with no check of the current state and no lock.
        DebugLog.adControllerInfo("notifyClose");
        state = AdState.CLOSE;
    }

    /**
     * Updates the state to be will cleanup.
     */
    public void notifyWillCleanup() {
        DebugLog.adControllerInfo("notifyWillCleanup");
        state = AdState.WILL_CLEANUP;
    }

    /**
     * Updates the state to be destroyed. 
     */
    public void notifyDestroy() {
        DebugLog.adControllerInfo("notifyDestroy");
        state = AdState.DESTROYED;
    }

    public void setHtml(final String html) {
        this.html = html;
    }

    /**
     * 
     * @return {@link String} html content.
     */
    public String getHtml() {
        return html;
    }

    /**
     * Returns the URL used for display.
     */
    public String getUrlForDisplay() {
        return getUrl();
    }

    protected String baseUrl;
    public void setBaseUrl(final String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Returns the time this ad was created
     * 
     * @return Time of creation in milliseconds.
     */
    public long getCreatedTime() {
        // Unboxes createdTime. It throws NullPointerException if a subclass or clone sets the
        // field to null.
        return createdTime;
    }

    /**
     * Sets the creative id and the %CRID% macro.
     * @param creativeId
     */
    public void setCreativeId(final String creativeId) {
        macros.put("%CRID%", creativeId);
        this.creativeId = creativeId;
    }

    public String creativeId;
    public String getCreativeId() {
        return creativeId;
    }

    /**
     * Displays the ad within the context.
     *
     * @param context to display in.
     * @param newTask when true, the activity is started in a new task.
     */
    public void show(Context context, boolean newTask) {
        // DID_LOAD is shown the same as READY.
        if (state != AdState.READY && state != AdState.DID_LOAD) {
            notifyFailed(context);
            return;
        }
        // The displayed ad depends on external storage, so it fails rather than launching without
        // it.
        if (!DeviceUtils.isExternalStorageMounted()) {
            notifyFailed(context);
            return;
        }

        // The tracker is registered before the activity starts, so it exists even if startActivity
        // throws.
        TrackerRegistry.getInstance().trackEvent("OnAdShowing", getWorkflowName(), this);

        DebugLog.adControllerInfo("show");
        Intent intent = new Intent(context, AdViewActivity.class);
        intent.putExtra("url", url);
        if (newTask) {
            // Needed when context is not an Activity, because starting an activity from any other
            // context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("adunit", getZoneName());
        intent.putExtra("socialrewards", true);
        context.startActivity(intent);

        
    }
    
    /**
     * Marks the ad as ready for display.
     */
    public void markReady() {
        state = AdState.READY;
    }
    
    /**
     * @return the zone configuration attached to this AbstractAd
     */
    public final AdConfig getZoneFactory() {
        return zone;
    }
    
    /**
     * Sets the ad's handler
     */
    public void setHandler(AdSource handler) {
        this.handler = handler;
    }
    
    /**
     * All the ad source details
     */
    public AdSource getHandler(){
        return handler;
    }
    
    /**
     * Type of ad
     */
    public abstract String getType();
    
    /**
     * Returns null for unknown tokens and for tokens that were stored with a null value.
     */
    public String getMacro(final String name)
    {
        return macros.get(name);
    }
}
