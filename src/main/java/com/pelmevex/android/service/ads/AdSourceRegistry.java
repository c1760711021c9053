/*
 * Controller singleton that keeps one provider per source type and makes one of them current.
 * setConfig looks up the provider for an AdSource's source type, hands it the AdSource and makes
 * it the resolver that getResolver returns. An unknown type only logs, and the previously current
 * provider stays in place.
 */
package com.pelmevex.android.service.ads;

import android.content.Context;

import com.pelmevex.android.service.ad.AdSource;
import com.pelmevex.android.service.support.api.AdController;
import com.pelmevex.android.service.support.api.ParamResolver;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class AdSourceRegistry implements AdController
{
  static AdController instance = null;

  /**
   * Keys are the source_type strings matched in setConfig; the three entries are created once, in
   * the private constructor.
   */
  final ConcurrentMap<String, ParamResolver> providers = new ConcurrentHashMap<String, ParamResolver>();

  ParamResolver current;

  private AdSourceRegistry(Context context)
  {
    providers.put("doubleclick", new DoubleClickAdProvider());
    providers.put("vast", new MilOneAdSource());
    providers.put("mapped", new ZoneAdSource());
  }

  /**
   * Returns null until a setConfig call has matched a registered source type.
   */
  @Override
  public ParamResolver getResolver()
  {
    return current;
  }

  public static synchronized AdController getInstance(Context context)
  {
    if (instance == null)
    {
      instance = new AdSourceRegistry(context);
    }
    return instance;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void setConfig(AdSource properties)
  {
    ParamResolver provider = providers.get(properties.getSourceType());

    if(provider == null)
    {
      DebugLog.adSourceManagerInfo("unable to register ad_source properties" +
                                   " for source_type " + properties.getSourceType());
    }
    else
    {
      // The provider object is shared: an earlier source of the same type is replaced by this
      // call's properties.
      current = provider;
      current.setValue(properties);
      DebugLog.adSourceProviderInfo("set adsource properties - " + properties);
    }
  }
}
