/*
 * Resolves ad zones to URLs through the zone-to-URI mapping in the inherited properties, then
 * fetches the creative at that URL. Each method logs and returns null when the properties are
 * unset.
 */
package com.pelmevex.android.service.ads;

import com.pelmevex.android.service.ad.MappedAd;

public class ZoneAdSource extends AbstractAdProvider<MappedAd>
{
  @Override
  public String resolve(final String domain, final String zone) {
    String src = null;
    if (this.properties == null) {
      DebugLog.adSourceProviderInfo("unable to fetch ad for zone " + zone + " ad source properties unset");
    }
    else {
      // An unmapped zone yields a null URL, which is still passed to fetchCreative.
      final String url = this.lookup(domain, zone);
      src = this.fetchCreative(url, null);
    }
    return src;
  }
  
  @Override
  public String lookup(final String domain, final String zone) {
    String url = null;
    if (this.properties == null) {
      DebugLog.adSourceProviderInfo("unable to fetch url for zone " + zone + " ad source properties unset");
    }
    else {
      url = this.properties.getUriMapping().get(zone);
    }
    return url;
  }
  
  /**
   * Returns the mapped URL itself rather than fetched content.
   */
  @Override
  public String substitute(final String domain, final String zone) {
    return this.lookup(domain, zone);
  }
}
