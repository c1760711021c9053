/*
 * Holds a state or province's ISO code, name, GeoNames id and region.
 */
package com.pelmevex.android.service.geo;

public class StateProvince
{
  public String isoCode   = "";
  public String name      = "";
  public String geoNameId = "";
  public String region    = "";
};
