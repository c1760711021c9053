/*
 * Provider that turns a DoubleClick source's properties into a creative URL and fetches its HTML.
 * resolve calls lookup and then fetchCreative. lookup either formats a URL from the base URI,
 * server, zone, DFP arguments and a random ord value, or fills the configured ad-server URL
 * template with values from MacroRegistry. It also stores the DFP argument string back into
 * MacroRegistry.
 */
package com.pelmevex.android.service.ads;

import com.pelmevex.android.service.ad.DoubleClickAdSource;
import com.pelmevex.android.tracking.MacroRegistry;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

public class DoubleClickAdProvider extends AbstractAdProvider<DoubleClickAdSource>
{  
  /**
   * Returns null when no properties have been set or when the fetch fails.
   */
  @Override
  public String resolve(String adServer, String zoneId)
  {
    String resolved = null;
    if(properties == null)
    {
      DebugLog.adSourceProviderInfo("unable to fetch ad for zone " + zoneId +
                                    " ad source properties" +
                                    " unset");
    }
    else
    {
      String creativeUrl = lookup(adServer, zoneId);
      resolved = fetchCreative(creativeUrl, null);
    }
    
    return resolved;
  }

  @Override
  public String lookup(String adServer, String zoneId)
  {
    String masterUri = null;

    if(properties == null)
    {
      DebugLog.adSourceProviderInfo("unable to fetch url for zone " + zoneId +
                                    " ad source properties" +
                                    " unset");
    }
    else
    {
      // With no template URL configured, the URI is formatted directly; for example base "B/",
      // server "s", zone "z" and args "a=1;" give "B/s/z;a=1;ord=<random>".
      if(properties.getAdServerUrl() == null)
      {
        String baseUri = properties.getBaseUri();

        masterUri = String.format(Locale.US,
                                  "%s%s/%s;%sord=%d",
                                  baseUri,
                                  adServer, zoneId,
                                  properties.buildDfpArgs(),
                                  randomCacheBuster());
        DebugLog.adSourceProviderInfo("DoubleClickAdProvider testdfp = " + masterUri);
      }
      else
      {
        masterUri = properties.getAdServerUrl();
        
        try 
        {
        	// Each macro key except %ADSTATE% is replaced by its URL-encoded value, with '+'
        	// turned into %20. A non-String value throws ClassCastException, which ends all
        	// remaining substitution through the catch below.
        	for(Map.Entry<String, Object> entry : MacroRegistry.getInstance().values.entrySet())
        	{
        		if(!entry.getKey().equals("%ADSTATE%"))
        		{
        			String value = (String) entry.getValue();
        			
        			value = URLEncoder.encode(value, "UTF-8");
        			
        			//URLEncoder may create "plus" signs in the String. We do not want that, so we will replace them with their
        			//encoded value.
        			value = value.replaceAll("\\+", "%20");
        			
        			masterUri = masterUri.replaceAll(entry.getKey(), value);        			
        		}
        	}
        	
        	String feat = properties.getFeat();
        	feat = URLEncoder.encode(feat, "UTF-8");

        	feat = feat.replaceAll("\\+", "%20");
        	
        	masterUri = masterUri.replaceAll("%FEAT%", feat);
        	
        	String uriProps = properties.getUriProperties();
        	
        	masterUri = masterUri.replaceAll("%SZ%", uriProps);
        	
        	// Everything after the first "&t=" is URL-encoded once more. If the URL has no "&t=",
        	// x[1] throws and masterUri keeps only the substitutions already made.
        	String [] x = masterUri.split("&t=", 2);
        	
        	String parte2 = x[1];
        	
        	parte2 = URLEncoder.encode(parte2, "UTF-8");
        	parte2 = parte2.replaceAll("\\+", "%20");

        	masterUri = x[0] + "&t=" + parte2;
		}
        catch (Exception e)
		{
			e.printStackTrace();
		}
        
        String queryArgs = properties.getUriProperties() + ";" +
        				   properties.buildQueryArgs() + ";";        
        
        // Published as the %DFP_ARGS% macro, so later template substitutions can use it.
        MacroRegistry.getInstance().values.put("%DFP_ARGS%", queryArgs);
      }
    }

    return masterUri;
  }

  private long randomCacheBuster()
  {
    // A value from 0 up to, but not including, Long.MAX_VALUE, used as ord so that each request
    // URL differs.
    return (long) (Long.MAX_VALUE * Math.random());
  }

  /**
   * Delegates to lookup, with the template taken as the ad server and the value taken as the zone
   * id.
   */
  @Override
  public String substitute(String template, String value)
  {
    return lookup(template, value);
  }
}
