/*
 * Collects geolocation data that a server returns in MBX-* response headers. parseGeoHeaders
 * copies each header into the nested Continent, Country, City, StateProvince and Location objects
 * and the clientIp field. A missing header becomes an empty string. It also pushes latitude,
 * longitude and client IP into PelmeVexService's shared state, under the conditions in the method.
 */
package com.pelmevex.android.service.geo;

import android.util.Log;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.ads.DebugLog;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class GeoLookup
{
  public String        clientIp             = "";
  public Continent     continent            = new Continent();
  public Country       country              = new Country();
  public City          city                 = new City();
  public StateProvince stateProvince        = new StateProvince();
  public Location      location             = new Location();
  public String        region               = "";

  private String headerValue(Header header)
  {
    return header != null ? header.getValue() : "";
  }

  /**
   * getLastHeader returns the last occurrence when a header is repeated, and null when it is
   * absent.
   */
  public void parseGeoHeaders(HttpResponse response)
  {
    Header latitude           = response.getLastHeader("MBX-Lat");
    Header longitude          = response.getLastHeader("MBX-Long");
    Header clientIp           = response.getLastHeader("MBX-ClientIp");
    Header continentName      = response.getLastHeader("MBX-Continent-Name");
    Header continentIsoCode   = response.getLastHeader("MBX-Continent-IsoCode");
    Header continentGeoNameId = response.getLastHeader("MBX-Continent-GeoNameId");
    Header countryName        = response.getLastHeader("MBX-Country-Name");
    Header countryIsoCode     = response.getLastHeader("MBX-Country-IsoCode");
    Header countryGeoNameId   = response.getLastHeader("MBX-Country-GeoNameId");
    Header cityName           = response.getLastHeader("MBX-City-Name");
    Header cityGeoNameId      = response.getLastHeader("MBX-City-GeoNameId");
    Header spName             = response.getLastHeader("MBX-StateProvince-Name");
    Header spIsoCode          = response.getLastHeader("MBX-StateProvince-IsoCode");
    Header spGeoNameId        = response.getLastHeader("MBX-StateProvince-GeoNameId");
    Header metroCode          = response.getLastHeader("MBX-MetroCode");
    Header timeZone           = response.getLastHeader("MBX-TimeZone");

    // The service latitude is replaced only when its stored value is below 0.00001 (for example
    // the 0.0 default) and no device location is known. A header that is not a number makes
    // Double.valueOf throw NumberFormatException out of this method.
    if(PelmeVexService.getLatitude() < 0.00001d && latitude != null && !PelmeVexService.hasDeviceLocation())
    {
      DebugLog.manifestInfo("setting latitude from manifest " + latitude.getValue());
      PelmeVexService.setLatitude(Double.valueOf(latitude.getValue()));
    }

    if(PelmeVexService.getLongitude() < 0.00001d && longitude != null && !PelmeVexService.hasDeviceLocation())
    {
      DebugLog.manifestInfo("setting longitude from manifest " + longitude.getValue());
      PelmeVexService.setLongitude(Double.valueOf(longitude.getValue()));
    }
    
    // When this header is absent the service keeps its previous client IP, while this object's
    // clientIp becomes "".
    if(clientIp != null)
    {
      PelmeVexService.setClientIp(clientIp.getValue());
    }

    this.clientIp                = headerValue(clientIp);

    this.continent.isoCode       = headerValue(continentIsoCode);
    this.continent.geoNameId     = headerValue(continentGeoNameId);
    this.continent.name          = headerValue(continentName);

    this.country.isoCode         = headerValue(countryIsoCode);
    this.country.name            = headerValue(countryName);
    this.country.geoNameId       = headerValue(countryGeoNameId);

    this.city.geoNameId          = headerValue(cityGeoNameId);
    this.city.name               = headerValue(cityName);

    this.stateProvince.geoNameId = headerValue(spGeoNameId);
    this.stateProvince.name      = headerValue(spName);
    this.stateProvince.isoCode   = headerValue(spIsoCode);

    // Location keeps the raw header strings, even when the service coordinates above were left
    // unchanged.
    this.location.longitude      = headerValue(longitude);
    this.location.latitude       = headerValue(latitude);
    this.location.metroCode      = headerValue(metroCode);
    this.location.timeZone       = headerValue(timeZone);

    Log.d("Address", this.continent.isoCode + " " + this.continent.geoNameId + " " + this.continent.name);
  }
};
