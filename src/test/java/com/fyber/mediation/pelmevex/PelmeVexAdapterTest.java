/*
 * Runs PelmeVexAdapter end to end against the PelmeVex SDK and an in-process HTTP server on a free
 * loopback port. setUp serves a manifest, two creative pages and one asset from the routes map. It
 * points the SDK's cpi, profile and metrics URLs at the server, supplies the three required config
 * keys and binds the SDK initializer to a fresh activity. Tests poll with await, which sleeps and
 * idles the main looper, because the SDK works on background threads. page drives an ad view's
 * JavaScript bridge the way a page script would. tearDown releases the manifest loader, clears
 * storage, stops the server and resets the static limitAdTracking.
 */
package com.fyber.mediation.pelmevex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fyber.ads.videos.mediation.RewardedVideoMediationAdapter;
import com.fyber.mediation.pelmevex.rv.PelmeVexVideoHelperActivity;
import com.fyber.utils.FyberLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.AdViewActivity;
import com.pelmevex.android.service.ads.ManifestLoader;
import com.pelmevex.android.service.ads.StorageManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The PelmeVex adapter started and driven as the ad SDK does, against the PelmeVex SDK and a local ad server. */
@RunWith(RobolectricTestRunner.class)
public class PelmeVexAdapterTest {
    HttpServer server;
    String base;
    final Map<String, String> routes = new java.util.concurrent.ConcurrentHashMap<>();
    final Map<String, Object> config = new HashMap<>();
    Activity activity;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FyberLogger.enableLogging(true);
        // Port 0 lets the system choose a free port. base is built after start from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = routes.get(ex.getRequestURI().getPath());
            // Bodies are written with single quotes, which become double quotes so JSON fits in
            // Java literals, and each B/ prefix becomes the server base. For example, 'B/a.png' is
            // served as a quoted URL on this server. Unknown paths get 404, and a length of -1
            // sends no body.
            byte[] b = body == null ? new byte[0] : body.replace('\'', '"').replace("B/", base + "/").getBytes(UTF_8);
            ex.sendResponseHeaders(body == null ? 404 : 200, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        for (String s : new String[] {"cpi", "profile", "metrics"}) {
            // Sets the system properties pelmevex.cpi.url, pelmevex.profile.url and
            // pelmevex.metrics.url to paths on this server.
            System.setProperty("pelmevex." + s + ".url", base + "/" + s);
        }
        // The manifest maps zone1 to page c11 and zone2 to page c99, but only creative 11 is
        // listed. zoneWithoutAnAdReportsNoVideo relies on that gap.
        routes.put("/manifest", "{'date':'2024-01-01 00:00','ttl':600,'version':'1','developer':{'id':'s1','name':'d','code':'c'},"
                + "'ad_source':{'source_type':'mapped','uri_mapping':{'zone1':'B/c11','zone2':'B/c99'}},"
                + "'creatives':[{'id':11,'name':'c','offline_expiration':'2030-01-01 00:00','assets':['B/a.png']}],"
                + "'assets':[{'url':'B/a.png','content_type':'image/png','size':3,'always_cache':1,"
                + "'expiration_date':'2030-01-01 00:00','last_modified':'2024-01-01 00:00'}]}");
        // Both pages reference the shared asset and carry the INJECT_JAVASCRIPT marker comment.
        for (String id : new String[] {"11", "99"}) {
            routes.put("/c" + id, "<html id='" + id + "'>\n<img src='B/a.png'>\n<script>var c={'product_type': 'game','x':1};</script>\n"
                    + "<!--INJECT_JAVASCRIPT-->\n</html>");
        }
        // The three-byte body matches the size 3 the manifest gives for this asset.
        routes.put("/a.png", "PNG");
        config.put("SPPelmevexAppId", "app1");
        config.put("SPPelmevexBaseURL", base + "/manifest");
        config.put("SPPelmevexRescueZone", "zone1");
        activity = Robolectric.setupActivity(Activity.class);
        // The initializer is bound to this activity before PelmeVexSdkTest.newProcess is called.
        com.pelmevex.android.init.PelmeVexInitializer.getInstance().bind(activity);
        com.pelmevex.android.PelmeVexSdkTest.newProcess();
    }

    @After
    public void tearDown() {
        if (ManifestLoader.currentInstance() != null) {
            ManifestLoader.currentInstance().release();
        }
        StorageManager.getInstance(activity).clear();
        server.stop(0);
        AdvertisingIdClient.limitAdTracking = false;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times at 10 ms each, about ten seconds. Each pass idles the main looper
        // so callbacks posted from background threads run. The final assert fails the test if the
        // condition never became true.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ZERO);
        }
        assertTrue(done.getAsBoolean());
    }

    static void awaitSdkStart() throws InterruptedException {
        // Completion is detected from the SDK's own log line as captured by ShadowLog.
        await(() -> ShadowLog.getLogs().stream().anyMatch(l -> "PelmeVex SDK started.".equals(l.msg)));
    }

    static void page(AdViewActivity view, String... calls) throws Exception {
        // The ad page's WebView is the first child of the content view. Its mbx_internal interface
        // is the bridge the page's script calls.
        Object bridge = shadowOf((WebView) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0))
                .getJavascriptInterface("mbx_internal");
        java.lang.reflect.Method raise = bridge.getClass().getMethod("raiseCommand", String.class);
        raise.setAccessible(true);
        String target = "namespace:'pelmevex',type:'Events',arguments:[]";
        // A Create command returns JSON with an id. Each Method command then names that id, so the
        // calls reach the created Events object.
        String id = new org.json.JSONObject((String) raise.invoke(bridge, "{kind:'Create'," + target + "}")).getString("id");
        for (String call : calls) {
            raise.invoke(bridge, "{kind:'Method',id:'" + id + "',name:'" + call + "'," + target + "}");
        }
    }

    @Test
    public void startsTheSdkAndPlaysTheLoadedVideoThroughTheHelperToRewardAndClose() throws Exception {
        config.put("SPPelmevexRewardText", "Coins");
        config.put("SPPelmevexOptInMessageEnabled", true);
        config.put("SPPelmevexCameraEnabled", false);
        // limitAdTracking is static and is reset in tearDown. Set here, it is expected to make
        // PelmeVexService.isDoNotTrack true.
        AdvertisingIdClient.limitAdTracking = true;
        PelmeVexAdapter adapter = new PelmeVexAdapter();
        boolean[] started = new boolean[1];
        // the ad SDK starts its adapters off the UI thread
        Thread host = new Thread(() -> started[0] = adapter.startAdapter(activity, config));
        host.start();
        host.join();
        assertTrue(started[0]);
        assertTrue(PelmeVexService.isDoNotTrack());
        // uid is removed because its value is not fixed. The remaining parameters are compared
        // exactly, with booleans rendered as true, YES or NO.
        HashMap<String, String> params = new HashMap<>(adapter.getSdkConfig());
        assertNotNull(params.remove("uid"));
        assertEquals(Map.of("rewardText", "Coins", "useMBbutton", "true", "allowGeo", "YES", "allowCalendar", "YES",
                "allowCamera", "NO"), params);

        RewardedVideoMediationAdapter<?> video = adapter.getRewardedVideo();
        // Checking before the SDK has started reports Error, the first entry in the list asserted
        // later.
        video.checkForAds(activity);
        awaitSdkStart();
        video.checkForAds(activity);
        await(() -> video.reported.contains("Success"));

        video.playVideo(activity);
        // playVideo starts the helper activity from the host activity, and the helper in turn
        // starts AdViewActivity. Each is built from the intent that was actually started.
        ActivityController<PelmeVexVideoHelperActivity> helper =
                Robolectric.buildActivity(PelmeVexVideoHelperActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        AdViewActivity view = Robolectric.buildActivity(AdViewActivity.class, shadowOf(helper.get()).getNextStartedActivity())
                .setup().get();
        // The page raises reward and then close, which is expected to report completed and closed.
        page(view, "reward", "close");
        await(() -> video.reported.contains("closed"));
        // Pausing and resuming the helper after the close is expected to make it finish.
        helper.pause().resume();
        assertTrue(helper.get().isFinishing());
        assertEquals(List.of("Error", "Success", "started", "completed", "closed"), video.reported);

        // a newly loaded video plays in the next helper
        video.checkForAds(activity);
        // Six entries means this check's Success has followed the five asserted above.
        await(() -> video.reported.size() == 6);
        video.playVideo(activity);
        Robolectric.buildActivity(PelmeVexVideoHelperActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // Entries 5 and 6 are the new Success and the started from the next helper.
        assertEquals(List.of("Success", "started"), video.reported.subList(5, 7));
    }

    @Test
    public void refusesToStartWithoutAnyRequiredKey() {
        // Each required key is blanked in turn on a copy, so the other keys stay valid.
        for (String key : List.of("SPPelmevexAppId", "SPPelmevexBaseURL", "SPPelmevexRescueZone")) {
            Map<String, Object> missing = new HashMap<>(config);
            missing.put(key, "");
            PelmeVexAdapter adapter = new PelmeVexAdapter();
            assertFalse(adapter.startAdapter(activity, missing));
            assertNull(adapter.getRewardedVideo());
        }
    }

    @Test
    public void zoneWithoutAnAdReportsNoVideo() throws Exception {
        // zone2 maps to page c99, which has no creative entry in the manifest, so the check
        // reports NoVideoAvailable.
        config.put("SPPelmevexRescueZone", "zone2");
        PelmeVexAdapter adapter = new PelmeVexAdapter();
        adapter.startAdapter(activity, config);
        awaitSdkStart();
        adapter.getRewardedVideo().checkForAds(activity);
        await(() -> adapter.getRewardedVideo().reported.equals(List.of("NoVideoAvailable")));
    }
}
