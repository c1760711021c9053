/*
 * Holds a country's ISO code, name, GeoNames id and extra values, with empty-string defaults.
 */
package com.pelmevex.android.service.geo;

import java.util.HashMap;
import java.util.Map;

public class Country
{
  public String isoCode   = "";
  public String name      = "";
  public String geoNameId = "";
  public Map<String, String> extras = new HashMap<String, String>();
};
