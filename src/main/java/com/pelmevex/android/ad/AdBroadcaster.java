/*
 * Sends ad lifecycle notifications as in-process local broadcasts through one eagerly created
 * shared instance. notifyAdReady can record an OnAdReady tracking event and broadcasts
 * "ad-did-load" with the ad's URL and zone name. notifyAdUnavailable always records
 * OnAdUnavailable and broadcasts "ad-did-fail" with only the zone name. Both put their values in a
 * Bundle and hand it to sendBroadcast, which wraps it in an Intent whose action is the event name.
 */
package com.pelmevex.android.ad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.tracking.TrackerRegistry;

public class AdBroadcaster
{
  private static final AdBroadcaster instance;

  static
  {
    instance = new AdBroadcaster();
  }

  private AdBroadcaster()
  {
  }

  public static final AdBroadcaster getInstance()
  {
    return instance;
  }

  public void notifyAdReady(AbstractAd ad, boolean track)
  {
    if (track) {
      TrackerRegistry.getInstance().trackEvent("OnAdReady", ad.getWorkflowName(), ad);
    }

    Bundle extras = new Bundle();
    extras.putString("url", ad.getUrl());
    extras.putString("adunit", ad.getZoneName());
    // Uses the service-wide context, unlike notifyAdUnavailable, which broadcasts on the context
    // its caller passes in.
    sendBroadcast(PelmeVexService.context, "ad-did-load", extras);
  }

  public synchronized void notifyAdUnavailable(Context context, AbstractAd ad)
  {
    TrackerRegistry.getInstance().trackEvent("OnAdUnavailable", ad.getWorkflowName(), ad);

    Bundle extras = new Bundle();

    extras.putString("adunit", ad.getZoneName());
    sendBroadcast(context, "ad-did-fail", extras);
  }

  public void sendBroadcast(Context context, String action, Bundle extras)
  {
    LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(context);
    Intent intent = new Intent(action);
    intent.putExtras(extras);
    localBroadcastMgr.a(intent);
  }
}
