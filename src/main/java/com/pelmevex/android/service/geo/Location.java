package com.pelmevex.android.service.geo;

import java.util.HashMap;
import java.util.Map;

/**
 * String fields default to empty; timeZone is a map, not a string.
 */
public class Location
{
  public String latitude               = "";
  public String longitude              = "";
  public String metroCode              = "";
  public Map<String, String> timeZone = new HashMap<String, String>();
};
