/*
 * Base ad provider that keeps the properties object most recently handed in through setValue and
 * fetches creative HTML through HttpUtils.
 */
package com.pelmevex.android.service.ads;

import com.pelmevex.android.service.support.api.ParamResolver;

import java.util.Map;

public abstract class AbstractAdProvider<T> implements ParamResolver<T>
{
  protected T properties = null;

  /**
   * Replaces any earlier properties; subclasses read this field on every call, so the latest value
   * set here wins.
   */
  @Override
  public void setValue(T props)
  {
    properties = props;
  }

  public String fetchCreative(String uri, Map<String, String> headers)
  {
    return HttpUtils.fetchHtml(uri, headers);
  }
}
