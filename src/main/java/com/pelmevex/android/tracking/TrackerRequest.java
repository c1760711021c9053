/*
 * Represents one configured tracker and performs its HTTP GET. The URL arrives with load-time
 * macros already substituted. send adds the per-event parts: the event name, the encoded value, a
 * fresh random number and the ad-specific tokens. It also resolves macro headers from
 * MacroRegistry or the ad state and executes the request on the calling thread, which in
 * TrackerRegistry is the dispatcher thread. For the OnTargeting event, the JSON response body
 * becomes a key/value map passed to PelmeVexService.setTargeting.
 */
package com.pelmevex.android.tracking;

import com.pelmevex.android.ad.AbstractAd;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.ads.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a tracking request to an external tracker.
 */
public class TrackerRequest
{
    /**
     * Header names to values; a value wrapped in % signs is a macro token resolved on each send.
     * May be null.
     */
    Map<String, String> headers = null;

    final String trackerType;
    String url;
    /**
     * When true, send does nothing while the service reports do-not-track.
     */
    final boolean noSendOnDoNotTrack;

    public TrackerRequest(String trackerType, String url, Map<String, String> headers, boolean doNotTrackCheck)
    {
        this.trackerType = trackerType;
        this.noSendOnDoNotTrack = doNotTrackCheck;
        // url must be non-null; %TRACKER_TYPE% is filled once here rather than on each send.
        this.url = url.replace("%TRACKER_TYPE%", trackerType);

        this.headers = headers;
    }

    public String getTrackerType()
    {
        return trackerType;
    }

    /**
     * Exceptions from building or executing the request propagate to the caller. value must be
     * non-null because URLEncoder.encode rejects null.
     */
    public void send(String eventName, String value , MacroRegistry registry, AbstractAd adState) throws ClientProtocolException, IOException, URISyntaxException
    {
        // Sends when the tracker ignores do-not-track or do-not-track is off.
        if (!noSendOnDoNotTrack || !PelmeVexService.isDoNotTrack())
        {
            HttpParams httpParams = new BasicHttpParams();

            // Uses a 120-second connect timeout and a 60-second read timeout; a new client is
            // built for every send and shut down afterwards.
            HttpConnectionParams.setConnectionTimeout(httpParams, 120000);
            HttpConnectionParams.setSoTimeout(httpParams, 60000);
            HttpClient httpClient = new DefaultHttpClient(httpParams);
            HttpGet request = new HttpGet();
            
            // Both headers and URI must be set before execute.
            setHeaders(eventName, registry, adState, request);
            setRequestUri(eventName,value, adState, request);
            
            HttpResponse response = httpClient.execute(request);
            try
            {
                // Only OnTargeting reads the body; for other events the response is discarded.
                if ("OnTargeting".equals(eventName))
                {
                    PelmeVexService.setTargeting(parseTargeting(response, eventName));
                }
            }
            finally
            {
                // releases the connection, read or not
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Returns the body only for status 200, decoded with the platform default charset; 304, other
     * codes and read failures give null.
     */
    private String readResponse(HttpResponse response, String eventName)
    {
        String result = null;
        try
        {
            int code = response.getStatusLine().getStatusCode();
            switch (code)
            {

                case 200:
                    InputStream inputStream = response.getEntity().getContent();
                    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                    try
                    {
                        StringWriter writer = new StringWriter();
                        // Copies the stream in 4096-char chunks until read returns -1.
                        char[] buffer = new char[4096];
                        int n = br.read(buffer);
                        while (n >= 0)
                        {
                            writer.write(buffer, 0, n);
                            n = br.read(buffer);
                        }
                        result = writer.toString();
                    }
                    finally
                    {
                        br.close();
                    }
                    break;
                case (304):
                    DebugLog.info("TRACKERS", "status 304 not modified received... doing nothing... ");
                    break;
                default:
                    DebugLog.info("TRACKERS", "invalid status code " + code);
                    break;
            }

        }
        catch (IOException e)
        {
            DebugLog.info("TRACKERS", "io exception occured processing response for " + eventName);
        }
        return result;
    }

    /**
     * Expects a JSON array of objects with "key" and "val"; for example, [{"key":"a","val":"1"}]
     * yields {a=1}, and a repeated key keeps the last value. A null body gives null and an empty
     * array gives an empty map. Any parse error discards the whole map and returns null.
     */
    private Map<String, String> parseTargeting(HttpResponse response, String eventName)
    {
        String data = readResponse(response, eventName);
        Map<String, String> targeting = null;

        if (data != null)
        {
            try
            {
                targeting = new Hashtable<String, String>();

                JSONArray array = new JSONArray(data);

                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject jsonObject = array.getJSONObject(i);

                    targeting.put(jsonObject.getString("key"), jsonObject.getString("val"));
                }
            }
            catch (Exception e)
            {
                DebugLog.info("TRACKERS", "could not parse targeting json properly for " + eventName);
                targeting = null;
            }
        }

        return targeting;
    }

    /**
     * Fallback used when no stored ad matches. %ZONE% takes the registry's %ZONE% entry, encoded,
     * or empty when absent, and then every remaining key in dfpMacroKeys is removed.
     */
    private String applyMacros(String url) throws UnsupportedEncodingException
    {
        String zone = "";

        if (MacroRegistry.getInstance().values.containsKey("%ZONE%"))
        {
            zone = (String) MacroRegistry.getInstance().values.get("%ZONE%");
        }

        url = url.replace("%ZONE%", URLEncoder.encode(zone, "UTF-8"));

        for (String key : MacroRegistry.dfpMacroKeys)
        {
            url = url.replace(key, "");
        }

        return url;

    }

    /**
     * Finishes the stored URL for this event and sets it on the request. The url field itself is
     * left unchanged, so the tracker can be reused for later events.
     */
    private void setRequestUri(String eventName, String value, AbstractAd adState, HttpRequestBase request) throws URISyntaxException, UnsupportedEncodingException
    {
        DebugLog.trackerInfo("TRACKER event "+eventName);

        // The event name is inserted raw; the value is URL-encoded.
        String newUrl = url.replace("%EVENT_NAME%", eventName);
        newUrl = newUrl.replace("%VALUE%", URLEncoder.encode(value, "UTF-8"));
        // %RAND% gets a new number on every send.
        newUrl = newUrl.replace("%RAND%", MacroRegistry.randomNumber());
        // Ad-specific tokens come from the ad stored under %ADSTATE% with the same zone name as
        // adState; the passed clone only supplies that zone name. Without adState, without the map
        // or without a matching entry, the tokens fall back to applyMacros.
        if (adState == null)
        {
            newUrl = applyMacros(newUrl);
        }
        else
        {
            if(MacroRegistry.getInstance().values.containsKey("%ADSTATE%"))
            {
                AbstractAd ad = null;
                HashMap<String, AbstractAd> values = (HashMap<String,AbstractAd>)MacroRegistry.getInstance().values.get("%ADSTATE%");

                if(values.containsKey(adState.getZoneName()))
                {
                    ad = (AbstractAd) values.get(adState.getZoneName());
                }
                // Each getter used below must return non-null, since URLEncoder.encode rejects
                // null.
                if(ad != null)
                {
                    newUrl = newUrl.replace("%ZONE%", URLEncoder.encode(ad.getZoneName(), "UTF-8"));
                    newUrl = newUrl.replace("%LINE_ITEM_ID%", URLEncoder.encode(ad.getLineItemId(), "UTF-8"));
                    newUrl = newUrl.replace("%ORDID%", URLEncoder.encode(ad.getOrderId(), "UTF-8"));
                    newUrl = newUrl.replace("%ADVERTISER_ID%", URLEncoder.encode(ad.getLineItemName(), "UTF-8"));
                    newUrl = newUrl.replace("%CRID%", URLEncoder.encode(ad.getCrid(), "UTF-8"));
                    // %VIDEO_DURATION% is always left empty on this path.
                    newUrl = newUrl.replace("%VIDEO_DURATION%", "");
                    newUrl = newUrl.replace("%DFP_URL%", URLEncoder.encode(ad.getUrl(), "UTF-8"));
                }
                else
                {
                    newUrl = applyMacros(newUrl);
                }
            }
            else
            {
                newUrl = applyMacros(newUrl);
            }
        }

        // Any '%' still in the URL that does not start a valid escape, such as the "%FO" of an
        // unknown token %FOO%, makes new URI throw URISyntaxException out of send.
        request.setURI(new URI(newUrl));
    }

    /**
     * Does nothing when the tracker has no headers.
     */
    private void setHeaders(String eventName, MacroRegistry registry, AbstractAd adState, HttpRequestBase request)
    {
        if (headers != null)
        {
            for (Map.Entry<String, String> entry : headers.entrySet())
            {
                String value = entry.getValue();
                // Null or empty header values are skipped.
                if (value != null && value.length() != 0)
                {
                    // A one-character value cannot be a %...% token and is sent as is.
                    if (value.length() < 2)
                    {
                        request.setHeader(entry.getKey(), value);
                    }
                    else
                    {
                        // A token is resolved in order: first MacroRegistry, then the ad state's
                        // getMacro, then %EVENT_NAME% or %TRACKER_TYPE%. For example, %USER_AGENT%
                        // takes the registry's user agent.
                        if (value.charAt(0) == '%' && value.charAt(value.length() - 1) == '%')
                        {
                            String tmp = registry.getValue(value);
                            if (tmp == null && adState != null)
                            {
                                tmp = adState.getMacro(value);
                            }
                            if (tmp == null)
                            {
                                if (value.equals("%EVENT_NAME%"))
                                {
                                    tmp = eventName;
                                }
                                if (value.equals("%TRACKER_TYPE%"))
                                {
                                    tmp = trackerType;
                                }
                            }
                            
                            // An unresolved token drops the header instead of sending the literal
                            // token.
                            if (tmp == null)
                            {
                                DebugLog.info("TRACKERS", "unknown macro " + value + " can't replace");
                            }
                            else
                            {
                                request.setHeader(entry.getKey(), tmp);
                            }
                        }
                        else
                        {
                            request.setHeader(entry.getKey(), value);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the URL with load-time macros applied; per-send tokens are still present.
     */
    public String getUrl()
    {
        return url;
    }
}
