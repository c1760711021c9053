/*
 * Plain HTTP helpers used by the ad code. fetchHtml GETs a URL and returns the body as a string,
 * or null on any failure. postJson POSTs a JSON object and unpacks a JSON reply into an
 * ApiResponse. It rethrows any failure unchanged through sneakyThrow, so checked exceptions reach
 * callers without being declared.
 */
package com.pelmevex.android.service.ads;

import android.content.Context;

import com.pelmevex.android.service.ApiResponse;
import com.pelmevex.android.service.PelmeVexService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.ContentEncodingHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class HttpUtils
{
  static boolean debug = false;

  /**
   * Returns null for a malformed URL or an IOException; both cases are only logged.
   */
  public static String fetchHtml(String uriStr, Map<String, String> hdrs)
  {
    URL url = null;
    try {
      url = new URL(uriStr);
    } catch( MalformedURLException e ){
      DebugLog.adSourceProviderError("unable to retrieve creative... malformed url " + uriStr, e);
    }

    String rv = null;
    if( url != null )
    {
      InputStreamReader isr = null;
      try
      {
        URLConnection conn = url.openConnection();
        // User-Agent is set before the caller's headers, so a User-Agent entry in hdrs replaces
        // it.
        conn.setRequestProperty("User-Agent", PelmeVexService.getUserAgent());

        if(hdrs != null)
        {
          for(Map.Entry<String, String> entry : hdrs.entrySet())
          {
            conn.setRequestProperty(entry.getKey(), 
                                    entry.getValue());
          }
        }
        
        InputStream is = conn.getInputStream();

        isr = new InputStreamReader(new BufferedInputStream(is));

        rv = readAll(isr);
        
        isr.close();
        isr = null;
      }
      catch( IOException ie )
      {
        // log error
        DebugLog.adSourceProviderInfo("problem encountered retrieving creative html for " + uriStr);
      }
      finally
      {
        if( isr != null )
        {
          try{isr.close();}
          catch( IOException ioe ){}
        }
      }
    }
    return rv;
  }

  /**
   * The response body must be JSON, otherwise JSONException propagates. Status is "" when the body
   * has no "Status" key. The payload is null when the HTTP status is not 200, when "Payload" is
   * missing, or when it is empty or the text "null". Otherwise it is a stream over the UTF-8 bytes
   * of that text.
   */
  public static ApiResponse postJson(String uriStr, JSONObject json, Context context)
  {
    try
    {
      ApiResponse response = new ApiResponse();

      StringBuffer resultString = new StringBuffer();
      BasicHttpParams httpParams = new BasicHttpParams();

      // Times out after 60000 ms when connecting and after 30000 ms of socket inactivity.
      HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
      HttpConnectionParams.setSoTimeout(httpParams, 30000);

      HttpClient httpclient = new ContentEncodingHttpClient(httpParams);
      try
      {
      HttpPost httppost = new HttpPost();
      httppost.setHeader("Content-Type", "application/json; charset=UTF-8");
      httppost.setHeader("Accept-Encoding", "gzip, deflate");
      httppost.setHeader("Accept-Language", "en-US,en;q=0.8");
      httppost.setHeader("User-Agent", PelmeVexService.getUserAgent());

      HttpResponse responseHttp = null;
      httppost.setURI(new URI( uriStr ));
      httppost.setEntity(new StringEntity(json.toString(), "UTF-8"));

      responseHttp = httpclient.execute(httppost);

      BufferedReader bis =  new BufferedReader(new InputStreamReader(responseHttp.getEntity().getContent(), "UTF-8"));

      StringBuilder sb = new StringBuilder();
      String line = null;
      // readLine strips line breaks, so a multi-line body is joined into one line before parsing.
      while( (line = bis.readLine()) != null )
      {
        sb.append( line );
      }
      bis.close();

      JSONObject resp = new JSONObject(sb.toString());
      if(resp.has("Status"))
      {
        response.setStatus(resp.getString("Status"));
      }
      else
      {
        response.setStatus("");
      }

      if(responseHttp.getStatusLine().getStatusCode() != 200)
      {
        response.setPayload( (InputStream) null );
      }
      else if(resp.has("Payload"))
      {
        String jsonVersionStr = resp.getString("Payload");

        if(jsonVersionStr.equals("null") || jsonVersionStr.isEmpty() )
        {
          response.setPayload( (InputStream) null );
        }
        else
        {
          InputStream is = new ByteArrayInputStream(jsonVersionStr.getBytes("UTF-8"));
          response.setPayload( is );
        }
      }
      else
      {
        response.setPayload( (InputStream) null );
      }

      return response;
      }
      finally
      {
        // Runs on success and on failure, closing the client's connections for this call.
        httpclient.getConnectionManager().shutdown();
      }
    }
    catch(Exception e)
    {
      // checked exceptions propagate unchanged to the caller
      throw HttpUtils.<RuntimeException>sneakyThrow(e);
    }
  }

  /**
   * Reads 1024 chars at a time until read returns -1; a read of 0 characters simply loops again.
   */
  private static String readAll(InputStreamReader isr)
    throws IOException
  {
    StringBuffer rv = new StringBuffer();
    char[] buff = new char[1024];
    int n = 0;
    do
    {
      n = isr.read(buff);
      if( n > 0 )
      {
        rv.append(buff, 0, n);
      }
    }while(n != -1);

    return rv.toString();
  }  

  /**
   * The cast to T is erased at runtime, so the original checked exception is thrown unchanged. The
   * RuntimeException return type only lets callers write "throw sneakyThrow(e)".
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
