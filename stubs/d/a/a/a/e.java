// Stand-in for the Countly analytics SDK, under the names the game's code uses: keeps the events
// recorded during a session and, when the session ends, posts them with the app key and device id
// to the server it was started with ({url}/i, as a form).
package d.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

public class e {
    private static final e INSTANCE = new e();

    private String serverUrl;
    private String appKey;
    private String deviceId;
    private boolean logging;
    private long sessionStart;
    private JSONArray events = new JSONArray();

    public static e a() { return INSTANCE; }

    /** Starts (or restarts) the SDK for a server and app; without a device id one is made. */
    public synchronized void a(Context context, String serverUrl, String appKey, String deviceId, d.a.a.a.i.a_2 idMode) {
        this.serverUrl = serverUrl;
        this.appKey = appKey;
        if (deviceId != null) this.deviceId = deviceId;
        else if (this.deviceId == null) this.deviceId = UUID.randomUUID().toString();
    }

    public synchronized void a(boolean enableLogging) { logging = enableLogging; }

    /** The activity starts: a session begins. */
    public synchronized void a(Activity activity) { sessionStart = System.currentTimeMillis(); }

    /** The activity stops: the session ends and its events are sent. */
    public synchronized void d() {
        final String body = "app_key=" + encode(appKey) + "&device_id=" + encode(deviceId)
                + "&end_session=1&session_duration=" + (System.currentTimeMillis() - sessionStart) / 1000
                + "&events=" + encode(events.toString());
        final String url = serverUrl + "/i";
        events = new JSONArray();
        new Thread(new Runnable() {
            @Override public void run() { post(url, body); }
        }).start();
    }

    public synchronized void a(String key, Map<String, String> segmentation, int count, double sum) {
        try {
            events.put(new JSONObject().put("key", key).put("count", count).put("sum", sum)
                    .put("segmentation", new JSONObject(segmentation)).put("timestamp", System.currentTimeMillis()));
        } catch (JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    private void post(String url, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            if (logging) Log.d("Countly", "sent to " + url + ": " + code);
            connection.disconnect();
        } catch (Exception ex) {
            Log.w("Countly", "could not send to " + url, ex);
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException ex) {
            throw new AssertionError(ex);
        }
    }
}
