/*
 * Lazily created singleton that hands out the ad cache, loader and controller singletons. It is
 * built with the first Context passed to getInstance, and later calls return the same factory
 * whatever context they pass. Each getter forwards that stored context to the matching component's
 * own getInstance.
 */
package com.pelmevex.android.service.ads;

import android.content.Context;

import com.pelmevex.android.service.support.api.AdCache;
import com.pelmevex.android.service.support.api.AdComponents;
import com.pelmevex.android.service.support.api.AdController;
import com.pelmevex.android.service.support.api.AdLoader;

public class AdServiceFactory implements AdComponents
{
  private static AdServiceFactory instance = null;

  private final Context context;

  /**
   * Synchronized so two first callers cannot create two factories; the context of the first call
   * is the one kept.
   */
  public static synchronized AdServiceFactory getInstance(Context context)
  {
    if (instance == null)
    {
      instance = new AdServiceFactory(context);
    }
    return instance;
  }

  private AdServiceFactory(Context context)
  {
    this.context = context;
  }

  /**
   * Overridden with an empty body, so no finalization work runs for this object.
   */
  @Override
  public void finalize(){}

  @Override
  public AdCache getCache()
  {
    return StorageManager.getInstance(this.context);
  }

  @Override
  public AdLoader getLoader()
  {
    return ManifestLoader.getInstance(this.context);
  }

  @Override
  public AdController getController()
  {
    return AdSourceRegistry.getInstance(this.context);
  }
}
