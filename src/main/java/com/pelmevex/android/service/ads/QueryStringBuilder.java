package com.pelmevex.android.service.ads;

import com.pelmevex.android.ad.TextFilter;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * This class provides simple utility for creating a properly
 * encoded URI Query String.
 */
public class QueryStringBuilder
{
  private static final Comparator<String> ORDER= new ParamComparator();
  protected String baseUrl;

  /**
   * The URI params that we have added to this querystring
   */
  protected Map<String, String> params = new HashMap<String, String>();

  /* This list is not used when building the query string.
    */
  ArrayList<String> unusedKeys = new ArrayList<String>();

  /*
   * This list is used for determining the current exact sequence of how the
   * KV params appear in the query string.
   */
  ArrayList<String> keys = new ArrayList<String>();

  /**
   *  The string the separates query params from one-another in a generated URI
   */
  protected final String pairSeparator;

  /**
   * The string the separates the keys and values of a generated URI
   */
  protected final String valueSeparator;
  
  /**
   * The string that separates the query string from the rest of the URL
   */
  final String baseSeparator;

  /**
   * This is the text filter that will be run on all parameter values.
   */
  protected final TextFilter encoder;

  /**
   * @param baseSeparator  The separator between base URL and query string
   * @param pairSeparator  The pair separator
   * @param valueSeparator The key/value separator
   * @param encoder        The filter run on all parameter values
   */
  protected QueryStringBuilder(String baseSeparator, String pairSeparator, String valueSeparator, TextFilter encoder)
  {
    this.baseSeparator = baseSeparator;
    this.pairSeparator = pairSeparator;
    this.valueSeparator = valueSeparator;
    this.encoder = encoder;
  }

  public void setBaseUrl(String baseUrl)
  {
    this.baseUrl = baseUrl;
  }

  /**
   * Adds a key/value param to this current query string.
   *
   * @param key   The param key
   * @param value The param value
   */
  public void addParam(String key, String value)
  {
    addParam(key, value, true);
  }
  
  /**
   * Add a param, encoding only if necessary
   */
  public void addParam(String key, String value, boolean bencode)
  {
    try
    {
      // The filtered value, despite this name; the key itself is never filtered or encoded.
      String encodedKey = encoder.filter(value);
      // keys keeps first-insertion order; re-adding a key replaces the value and keeps its
      // position.
      if(!this.params.containsKey(key))
      {
        this.keys.add(key);
      }
      // Any exception from the filter or encoding silently drops the param.
      params.put(key, (bencode?URLEncoder.encode(encodedKey, "UTF-8"):encodedKey));
    }
    catch(Exception e)
    {

    }
  }

  /**
   * Adds a set of key/value params to this current query srring.
   *
   * @param params The params to be added to the URI.
   */
  public void addParams(Map<String, String> params)
  {
    addParams(params, true);
  }
  
  /**
   * Add params in map, choose encoding.
   */
  public void addParams(Map<String, String> params, boolean bencode)
  {
    if(params != null)
    {
      for(Map.Entry<String, String> e : params.entrySet())
      {
        addParam(e.getKey(), e.getValue(), bencode);
      }
    }
  }

  /**
   * Retrieve a URI for this query string.
   *
   * @return The URI for all added key/value params.
   * @throws URISyntaxException upon error
   */
  public URI toUri() throws URISyntaxException
  {
    return new URI(toString());
  }

  /**
   * keys is sorted in place for smartclip base URLs, so the new order persists after this call.
   */
  public String toString()
  {  
    // sort params based on an algorithm that gurantees a specific order
    if(baseUrl != null && baseUrl.indexOf("smartclip") >= 0)
    {
      Collections.sort(keys, ORDER);
    }
    StringBuffer rval = new StringBuffer();

    if(baseUrl != null)
    {
      rval.append(baseUrl);
      // The base separator is written only when at least one param exists.
      if(keys.size() > 0)
      {
        rval.append(baseSeparator);
      }
    }
    
    if(keys.size() > 0)
    {
      int i;
      // Every pair but the last gets a trailing separator, so none dangles at the end.
      for(i = 0; i < keys.size()-1; i++)
      {
        String key = keys.get(i);    
        rval.append(key);
        rval.append(valueSeparator);      
        rval.append(params.get(key));
        rval.append(pairSeparator);
      }
       
      String key = keys.get(keys.size()-1);
  
      rval.append(key);
      rval.append(valueSeparator);
      rval.append(params.get(key));  
    }

    return rval.toString();  
  }

  static class ParamComparator implements Comparator
  {

    @Override
    public int compare(Object lhs, Object rhs)
    {
      return compareParams ((String)lhs, (String)rhs);
    }
      
    // Orders query params for smartclip URLs:
    // t -> p -> pl -> sz -> rnd -> [all other params]
    public int compareParams(String lhs, String rhs)
    {
      int result = 0;
      String preferredParams[] = {"t", "p", "pl", "sz", "rnd"};
        
      for (int j=0;j<preferredParams.length;j++)
      {
        String str = preferredParams[j];
        if (lhs.equals(str))
        {
          result = -1;
          break; // lhs is preferred
        }
        else if (lhs.equals(str) && rhs.equals(str))
        {
          break; // consider equal
        }
        else if (rhs.equals(str))
        {
          result = 1;
          break;
        }
      }
      // Keys that match no preferred name compare lexically.
      if (result == 0)
      {
        result = lhs.compareTo(rhs);
      }
      return result;
    }
  }
}
