/*
 * Holds a continent's ISO code, GeoNames id, name and extra values, with empty-string defaults.
 */
package com.pelmevex.android.service.geo;

import java.util.HashMap;
import java.util.Map;

public class Continent
{
  public String isoCode   = "";
  public String geoNameId = "";
  public String name      = "";
  public Map<String, String> extras = new HashMap<String, String>();
};
