/*
 * Configures the base query builder with "?", "&" and "=" separators and a US-locale text filter.
 */
package com.pelmevex.android.ad;

import com.pelmevex.android.service.ads.QueryStringBuilder;

import java.util.Locale;

public class UrlQueryBuilder extends QueryStringBuilder
{
  public UrlQueryBuilder()
  {
    super("?", "&", "=", new LocaleTextFilter(Locale.US));
  }
}
