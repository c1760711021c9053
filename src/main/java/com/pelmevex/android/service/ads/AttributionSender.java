/*
 * Builds a one-shot attribution (CPI) report and posts it as JSON on a background thread.
 * sendPending reads a per-trigger file from external storage, removes the entry stored under the
 * trigger and deletes the file. It then adds timestamps, the transaction id, the trigger and
 * name/value attributes (guid, screen, client IP). postCpi waits for BackgroundDispatcher's
 * handler and posts the HTTP request onto that looper thread, so sendPending returns before
 * anything is sent.
 */
package com.pelmevex.android.service.ads;

import android.os.Environment;

import com.pelmevex.android.service.PelmeVexService;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttributionSender
{
  /**
   * Read from PelmeVexService once, at class initialisation, so later changes there are not seen
   * by this class.
   */
  private static String guid            = PelmeVexService.getGuid();
  private static String trigger         = PelmeVexService.getTrigger();
  private static String transactionId   = PelmeVexService.getTransactionId();

  /**
   * Current UTC epoch time in whole seconds; for example 1,700,000,000,999 ms becomes
   * 1,700,000,000 by integer division.
   */
  private static long nowSeconds()
  {
    return (Long.valueOf(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis()) / 1000);
  }

  /**
   * The file is <external storage>/temp/.atrb<trigger>; mkdirs creates the temp directory when
   * needed, and its result is not checked.
   */
  private File attributionFile(String trigger)
  {
    String attributionFilename = new String(".atrb" + trigger);
    String parent              = new String(Environment.getExternalStorageDirectory() + "/temp");

    new File(parent).mkdirs();

    return new File(parent, attributionFilename);
  }

  /**
   * Returns an empty JSONObject when the file is absent or when any read or parse step fails; on
   * failure the file is also deleted so the same data is not read again.
   */
  private JSONObject readAttribution(File attributionFile)
  {
    JSONObject asset = null;
    
    if(attributionFile.exists())
    {
      ObjectInputStream ois = null;
      FileInputStream fis = null;
      
      try
      {
        String raw = null;

        fis = new FileInputStream(attributionFile);
        // This stream resolves only java.lang.String, so the file must hold one serialized String
        // of JSON text; any other class or a proxy aborts the read with InvalidClassException.
        ois = new ObjectInputStream(fis)
        {
          @Override
          protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
          {
            if(!String.class.getName().equals(desc.getName()))
            {
              throw new InvalidClassException(desc.getName(), "unexpected class in attribution file");
            }
            return super.resolveClass(desc);
          }

          @Override
          protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
          {
            throw new InvalidClassException("unexpected proxy class in attribution file");
          }
        };

        // read the serialized JSON string
        raw = (String) ois.readObject();
        
        // clean up object stream
        ois.close();
        ois = null;

        asset = new JSONObject(raw);
      }
      catch(Exception e)
      {
        DebugLog.trackerError("Error reading attribution", e);
        try
        {
          fis.close();
        }
        catch(Exception closeError) {}
        // something happened, delete the file...
        attributionFile.delete();
        asset = null;
      }
    }
    else
    {
      asset = new JSONObject();
    }
    
    return asset == null ? new JSONObject() : asset;
  }

  /**
   * Consumes the stored entry: the value under the trigger key is removed and the whole file is
   * deleted, so a second call finds nothing and returns null.
   */
  private JSONObject takePending()
  {
    File file = attributionFile(trigger);
    JSONObject asset = readAttribution(file);
    JSONObject pending = (JSONObject) asset.remove(trigger);
    file.delete();

    return pending;
  }

  /**
   * With no stored entry this starts a fresh payload stamped with ts and transaction, while a
   * stored entry keeps its own ts and transaction. attrs, activationts and trg are set in both
   * cases. A null input is replaced before anything can throw, so the result is never null.
   */
  private JSONObject buildPayload(JSONObject asset)
  {
    try
    {
      boolean newPayload = false;

      if(asset == null || asset.length() == 0)
      {
        asset = new JSONObject();
        newPayload = true;
      }

      if(newPayload)
      {
        asset.putOpt("ts", nowSeconds());
        asset.putOpt("transaction", transactionId);
      }
      asset.putOpt("attrs", buildAttributes());
      asset.putOpt("activationts", nowSeconds());
      asset.putOpt("trg", trigger);
    }
    catch(JSONException e)
    {
      DebugLog.trackerError("CPI - JSON Error ", e);
    }

    return asset;
  }

  /**
   * Three name/value objects: guid, screen and ipaddress. putOpt drops a null value, which leaves
   * that object with only its name.
   */
  private JSONArray buildAttributes() throws JSONException
  {
    JSONArray rv = new JSONArray();

    JSONObject nameValue = new JSONObject();
    nameValue.putOpt("name", "guid");
    nameValue.putOpt("value", guid);
    rv.put(nameValue);

    nameValue = new JSONObject();
    nameValue.putOpt("name", "screen");
    nameValue.putOpt("value", PelmeVexService.getScreen());
    rv.put(nameValue);

    nameValue = new JSONObject();
    nameValue.putOpt("name", "ipaddress");
    nameValue.putOpt("value", PelmeVexService.getClientIp());
    rv.put(nameValue);

    return rv;
  }

  private static void postCpi(final String endpoint,
                       final JSONObject payload)
  {
    // wait releases the lock so the dispatcher thread can create the handler and call notifyAll.
    // The wait ends on that notify or after 5000 ms, hence the second null check.
    synchronized(BackgroundDispatcher.lock)
    {
      if(BackgroundDispatcher.handler == null)
      {
        DebugLog.trackerInfo("dispatcher thread has not been setup yet!" +
                             " we will wait at most"                     +
                             " 5000"                                     +
                             " millis");
        try
        {
          BackgroundDispatcher.lock.wait(5000L);
        }
        catch (InterruptedException e)
        {
          DebugLog.trackerInfo("we were interrupted while waiting for dispatcher to become ready");
          return;
        }
      }

      if(BackgroundDispatcher.handler == null)
      {
        DebugLog.trackerInfo("dispatcher thread has not been setup after waiting"             +
                             " 5000 millis. cannot"                                          +
                             " send UserProfile");
        return;
      }
    }

    // Runs later on the dispatcher's looper thread; failures there are only logged, never reported
    // back to sendPending.
    BackgroundDispatcher.handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        DebugLog.trackerInfo("Sending CPI " + payload.toString());

        URL url = null;
        HttpURLConnection conn = null;

        try
        {
          url = new URL(endpoint);
        }
        catch (MalformedURLException malformedUrl)
        {
          DebugLog.trackerError("Failed to parse URL: " + endpoint, malformedUrl);
          return;
        }

        DataOutputStream dos = null;

        try
        {
          // Open a HTTP   connection to the URL
          conn = (HttpURLConnection)url.openConnection();

          conn.setDoOutput(true);     // Allow Outputs
          // 240000 ms, four minutes, for both the connect and the read timeout.
          conn.setConnectTimeout( 240000 ); 
          conn.setReadTimeout( 240000 );
          conn.setUseCaches(false);   // Don't use a Cached Copy
          conn.setRequestMethod("POST");
          conn.setRequestProperty("User-Agent", PelmeVexService.getUserAgent());
          conn.setRequestProperty("Content-Type", "application/json");
          conn.setRequestProperty("Accept", "application/json");

          conn.connect();

          dos = new DataOutputStream(conn.getOutputStream());

          // The body is the JSON text encoded as UTF-8; the response code is read only so it can
          // be logged.
          dos.write(payload.toString().getBytes("UTF-8"));

          dos.flush();
          dos.close();

          // Responses from the server (code and message)
          int serverResponseCode    = conn.getResponseCode();

          DebugLog.trackerInfo("CPI Response: " + serverResponseCode);
        }
        catch (Exception e)
        {
          try{
            dos.flush();
            dos.close();
          } catch(Exception ex) {}

          DebugLog.trackerError("Failed to complete CPI", e);
        }
        finally
        {
          conn.disconnect();
        }
      }
    });
  }

  /**
   * Returns true whenever buildPayload yields an object, which it does even when nothing was
   * pending. The endpoint can be overridden with the pelmevex.cpi.url system property.
   */
  public boolean sendPending()
  {
    JSONObject payload = buildPayload(takePending());

    if(payload != null && payload.length() != 0)
    {
      postCpi(System.getProperty("pelmevex.cpi.url", "https://cpi.pelmevex.com/cpi/activation"), payload);
    }

    return payload != null;
  }
}
