package com.pelmevex.android.service.geo;

import java.util.HashMap;
import java.util.Map;

/**
 * String fields default to empty, never null.
 */
public class Location
{
  public String latitude               = "";
  public String longitude              = "";
  public String metroCode              = "";
  public String timeZone               = "";
};
