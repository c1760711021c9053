/*
 * Drives the SDK end to end under Robolectric against an in-process HTTP server on a free loopback
 * port, whose routes table maps path prefixes to canned status, body and headers. Each test
 * registers routes, starts the SDK with start(), then polls with await() while advancing the main
 * looper until an expected listener event or logged request appears. setUp points the SDK's
 * auxiliary endpoints at that server through system properties and empties process-wide
 * singletons; tearDown releases the current manifest loader, clears storage and stops the server.
 * Requests and events go into thread-safe lists because server threads and SDK workers add to them
 * off the test thread.
 */
package com.pelmevex.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelmevex.android.ad.AbstractAd;
import com.pelmevex.android.ad.HttpFetcher;
import com.pelmevex.android.ad.VastAd;
import com.pelmevex.android.init.AdEventsListener;
import com.pelmevex.android.init.PelmeVexInitializer;
import com.pelmevex.android.service.AdViewActivity;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.ad.DoubleClickAdSource;
import com.pelmevex.android.service.ad.Manifest;
import com.pelmevex.android.service.ads.AdServiceFactory;
import com.pelmevex.android.service.ads.AdSourceRegistry;
import com.pelmevex.android.service.ads.BackgroundDispatcher;
import com.pelmevex.android.service.ads.ManifestLoader;
import com.pelmevex.android.service.ads.StorageManager;
import com.pelmevex.android.service.ads.UserProfile;
import com.pelmevex.android.service.scripting.ScriptBridge;
import com.pelmevex.android.service.support.api.AdLoader;
import com.pelmevex.android.tracking.MacroRegistry;
import com.pelmevex.android.tracking.TrackerRegistry;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The PelmeVex SDK driven as its mediation adapter drives it, against a local ad server. */
@RunWith(RobolectricTestRunner.class)
public class PelmeVexSdkTest {
    /**
     * Mapped ad source used by most tests: zone1 resolves to the /c11 creative and zone2 to /c99,
     * whose creative id is not listed by manifest(), so loading zone2 is expected to fail.
     */
    static final String MAPPED = "{'source_type':'mapped','uri_mapping':{'zone1':'B/c11','zone2':'B/c99'}}";

    HttpServer server;
    String base;
    /**
     * Element 0 is the status code, element 1 the body, and the rest alternate header name and
     * value; serve() picks the entry with the longest matching path prefix.
     */
    final Map<String, String[]> routes = new ConcurrentHashMap<>();
    /**
     * Each entry is "METHOD uri If-None-Match body", with the text "null" when that header is
     * absent; request() finds them by prefix.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Each entry is the listener method name, a space and its first argument, so await("onAdLoaded
     * zone1") matches by prefix.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * A dynamic proxy records every AdEventsListener callback without implementing each method;
     * args[0] assumes each callback receives at least one argument.
     */
    final AdEventsListener listener = (AdEventsListener) Proxy.newProxyInstance(AdEventsListener.class.getClassLoader(), new Class<?>[] {AdEventsListener.class},
            (proxy, method, args) -> {
                events.add(method.getName() + " " + args[0]);
                return null;
            });
    Activity activity;

    @Before
    public void setUp() throws Exception {
        // Reports external storage as mounted, which the asset cache and the attribution-file
        // tests rely on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the OS choose a free port; base is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set before any start so the SDK sends attribution, profile and metrics requests to the
        // local server; the metrics URL ends in "?" and tracker calls are expected as "GET
        // /metrics?...".
        System.setProperty("pelmevex.cpi.url", base + "/cpi");
        System.setProperty("pelmevex.profile.url", base + "/profile");
        System.setProperty("pelmevex.metrics.url", base + "/metrics?");
        activity = Robolectric.setupActivity(Activity.class);
        PelmeVexInitializer.getInstance().bind(activity);
        // Singletons are emptied after binding, so each test starts from an empty state whatever
        // earlier tests in the same JVM left behind.
        newProcess();
    }

    /** Empties the SDK's process-wide singletons, as in a new process. */
    public static void newProcess() throws Exception {
        // Only static fields named instance or cachedProfile in these three classes are cleared;
        // setAccessible lets the reflective write reach fields that are not public, and a class
        // without such a field is left as it is.
        for (Class<?> c : new Class<?>[] {AdServiceFactory.class, AdSourceRegistry.class, UserProfile.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals("instance") || f.getName().equals("cachedProfile")) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // These two registries are reset through a setter and a directly assignable field instead
        // of reflection.
        TrackerRegistry.setInstance(null);
        MacroRegistry.instance = null;
    }

    @After
    public void tearDown() {
        // Tests that never start the SDK leave no current loader, hence the null check before
        // release.
        AdLoader loader = ManifestLoader.currentInstance();
        if (loader != null) {
            loader.release();
        }
        // Clears the stored data so a later test cannot reuse this test's stored manifest or
        // cached assets; nextStartUsesStoredManifestAndKeepsItOn304 shows a stored manifest is
        // picked up on the next start.
        StorageManager.getInstance(activity).clear();
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }

    void serve(HttpExchange ex) throws IOException {
        String uri = ex.getRequestURI().toString();
        // The body is read in full even for GET, so every log line ends with the body, possibly
        // empty; tests parse JSON from its first '{'.
        requests.add(ex.getRequestMethod() + " " + uri + " " + ex.getRequestHeaders().getFirst("If-None-Match") + " "
                + new String(ex.getRequestBody().readAllBytes(), UTF_8));
        // Longest matching prefix wins: a request for "/template.js" matches both "/template" and
        // "/template.js" and gets the latter. Unmatched paths get 404 with an empty body.
        String[] r = routes.entrySet().stream().filter(e -> uri.startsWith(e.getKey()))
                .max(Comparator.comparing(e -> e.getKey().length())).map(Map.Entry::getValue).orElse(new String[] {"404", ""});
        // Header strings start at index 2 and are taken two at a time, so route() callers must
        // pass them as name/value pairs.
        for (int i = 2; i < r.length; i += 2) {
            ex.getResponseHeaders().add(r[i], r[i + 1]);
        }
        // Canned bodies use single quotes and a "B/" placeholder so they fit in Java literals;
        // every single quote becomes a double quote and "B/c11" becomes base + "/c11". This is why
        // HTML assertions expect src="..." with double quotes.
        byte[] body = r[1].replace('\'', '"').replace("B/", base + "/").getBytes(UTF_8);
        // Any element equal to "deflate", in practice the Content-Encoding value, makes the body
        // zlib-compressed with the default Deflater.
        if (List.of(r).contains("deflate")) {
            ByteArrayOutputStream deflated = new ByteArrayOutputStream();
            // Closing the stream finishes deflation, so the buffer is read only after the try
            // block; reading it earlier would give truncated data.
            try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
                out.write(body);
            }
            body = deflated.toByteArray();
        }
        // HttpServer takes -1 as "no body" and 0 as chunked encoding, so an empty body must be
        // sent with -1.
        ex.sendResponseHeaders(Integer.parseInt(r[0]), body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /**
     * Replaces any earlier route for the same path, which lets a test change the server's reply
     * mid-test, for example to a 304 or a different manifest.
     */
    void route(String path, String status, String body, String... headers) {
        String[] r = new String[headers.length + 2];
        r[0] = status;
        r[1] = body;
        System.arraycopy(headers, 0, r, 2, headers.length);
        routes.put(path, r);
    }

    /**
     * Only ad_source varies; the rest lists developer site1, template 7 with its script asset,
     * creative 11 with one cached image, and two trackers: one on OnManifestLoaded with event,
     * value and app macros, and one on OnTargeting that calls /target.
     */
    static String manifest(String adSource) {
        return "{'date':'2024-01-01 00:00','ttl':600,'version':'1','ad_source':" + adSource
                + ",'developer':{'id':'site1','name':'dev','code':'c1'}"
                + ",'templates':[{'id':7,'template_uri':'B/template','assets':['B/template.js']}]"
                + ",'creatives':[{'id':11,'name':'c','offline_expiration':'2030-01-01 00:00','assets':['B/img/a.png']}]"
                + ",'assets':[{'url':'B/img/a.png','content_type':'image/png','size':3,'always_cache':1,"
                + "'expiration_date':'2030-01-01 00:00','last_modified':'2024-01-01 00:00'}]"
                + ",'trackers':[{'tracker_type':'apptrak','url':'B/track?e=%EVENT_NAME%&v=%VALUE%&app=%APP_ID%',"
                + "'method':'GET','triggers':[{'event':'OnManifestLoaded'}]},"
                + "{'tracker_type':'tgt','url':'B/target','method':'GET','triggers':[{'event':'OnTargeting'}]}]}";
    }

    /**
     * Creative HTML referencing the cached image, with a script object whose values tests read
     * back (l1 as the expected line item header, o1 as the profile order) and the injection marker
     * the SDK is expected to replace.
     */
    static String creative(String id) {
        return "<html id='" + id + "'>\n<img src='B/img/a.png'>\n"
                + "<script>var c={'product_type': 'game','euui':'o1','adid':'l1','advertiserID':'a1'};</script>\n"
                + "<!--INJECT_JAVASCRIPT-->\n</html>";
    }

    /**
     * Binds again before each start; the manifest URL, application id app1 and recording listener
     * are the same for every test.
     */
    void start() {
        PelmeVexInitializer.getInstance().bind(activity);
        PelmeVexInitializer.getInstance().start(activity, base + "/manifest", "app1", listener);
    }

    /**
     * Every load sends the same three parameters; the VAST test checks that rewardText=Coins
     * reaches the template URL.
     */
    void load(String zone) {
        HashMap<String, String> params = new HashMap<>(Map.of("allowGeo", "YES", "allowCamera", "NO", "rewardText", "Coins"));
        com.pelmevex.android.api.PelmeVexApi.getInstance().load(activity, zone, params);
    }

    /**
     * Polls at most 1000 rounds, sleeping 10 ms and then advancing the main looper by stepSeconds.
     * With 0 it only runs tasks already due; larger steps let delayed retries and manifest
     * refreshes fire, e.g. a step of 60 allows up to 60000 simulated seconds.
     */
    void await(BooleanSupplier done, int stepSeconds) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Interruption becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(stepSeconds));
        }
        // Turns a timeout into an assertion failure rather than a silent return.
        assertTrue(done.getAsBoolean());
    }

    /**
     * "onStarted " with a trailing space matches any start outcome, while "onStarted
     * device-initialized" requires a successful one.
     */
    void await(String event) {
        await(() -> events.stream().anyMatch(e -> e.startsWith(event)), 0);
    }

    /**
     * reduce keeps the last element, so this returns the most recent matching request, or null if
     * none matched.
     */
    String request(String prefix) {
        return requests.stream().filter(r -> r.startsWith(prefix)).reduce((a, b) -> b).orElse(null);
    }

    /**
     * Serves the mapped manifest, both creatives and the image, starts the SDK and waits until the
     * zone's ad is loaded, ready to be shown or inspected.
     */
    void readyAd(String zone) {
        route("/manifest", "200", manifest(MAPPED));
        route("/c11", "200", creative("11"));
        route("/c99", "200", creative("99"));
        route("/img/a.png", "200", "PNG");
        start();
        await("onStarted ");
        load(zone);
        await("onAdLoaded " + zone);
    }

    /**
     * Robolectric records the started intent instead of launching it, so AdViewActivity is built
     * and set up here from that intent.
     */
    AdViewActivity show(String zone) {
        com.pelmevex.android.api.PelmeVexApi.getInstance().show(activity, zone);
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdViewActivity.class.getName(), shown.getComponent().getClassName());
        return Robolectric.buildActivity(AdViewActivity.class, shown).setup().get();
    }

    /**
     * The JavaScript interface is only reachable as Object, so raiseCommand is called by
     * reflection and its String reply parsed as JSON.
     */
    static JSONObject raise(Object bridge, String command) throws Exception {
        Method raise = bridge.getClass().getMethod("raiseCommand", String.class);
        raise.setAccessible(true);
        return new JSONObject((String) raise.invoke(bridge, command));
    }

    /** Registers the type under "test", attaches the web view and creates an instance from its script; returns the id. */
    static String createFromScript(WebView web, Class<?> type) throws Exception {
        // The returned id addresses this instance in later SetProperty, GetProperty, Method and
        // Destroy commands, which name the same namespace and the type's simple name.
        ScriptBridge.getInstance().registerType("test", type);
        ScriptBridge.getInstance().attachWebView(web);
        return raise(shadowOf(web).getJavascriptInterface("mbx_internal"),
                "{kind:'Create',namespace:'test',type:'" + type.getSimpleName() + "',arguments:[]}").getString("id");
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), UTF_8);
    }

    @Test
    public void startPostsSessionStoresManifestReadsGeoAndSendsDeviceInitialized() throws Exception {
        // The ETag and the MBX- geo headers on the manifest reply are expected to reach the macro
        // registry checked below.
        route("/manifest", "200", manifest(MAPPED), "ETag", "e1", "MBX-Lat", "48.1",
                "MBX-StateProvince-Name", "Tyrol", "MBX-TimeZone", "Europe/Vienna");
        start();
        await("onStarted device-initialized");

        // The log line starts with method, URI and If-None-Match, so the session JSON is cut out
        // from the first '{'.
        String post = request("POST /manifest");
        JSONObject session = new JSONObject(post.substring(post.indexOf('{')));
        assertEquals("app1", session.getString("application_id"));
        assertEquals("1.8.0.021", session.getString("sdk"));
        assertTrue(session.getJSONObject("device_info").has("model"));
        // The accepted manifest is expected to be persisted in the app's private directory.
        assertTrue(new File(activity.getDir("pelmevex", 0), "pelmevex.manifest.current").exists());
        MacroRegistry macros = MacroRegistry.getInstance();
        assertEquals("Tyrol", macros.getValue("%StateProvince.Name%"));
        assertEquals("Europe/Vienna", macros.getValue("%Location.TimeZone%"));
        assertEquals("48.1", macros.getValue("%LAT%"));
    }

    @Test
    public void nextStartUsesStoredManifestAndKeepsItOn304() {
        route("/manifest", "200", manifest(MAPPED), "ETag", "e1");
        start();
        await("onStarted ");
        // Releasing the loader and starting again acts as a restart: the second POST must send the
        // stored ETag e1 and, on 304, keep the stored manifest with creative 11.
        ManifestLoader.currentInstance().release();
        route("/manifest", "304", "");
        events.clear();
        start();
        await("onStarted device-initialized");

        // The third field of a log line is If-None-Match, so this checks that the last manifest
        // POST carried e1.
        assertTrue(request("POST /manifest").startsWith("POST /manifest e1 "));
        assertNotNull(ManifestLoader.currentInstance().getRequest().getCreativeById(11L));
    }

    @Test
    public void deflateEncodedManifestIsRead() {
        route("/manifest", "200", manifest(MAPPED), "Content-Encoding", "deflate");
        start();
        await("onStarted device-initialized");
        assertNotNull(ManifestLoader.currentInstance().getRequest().getCreativeById(11L));
    }

    @Test
    public void serverErrorIsRetried() {
        // The first attempt gets 500; once a POST has been logged the route switches to 200 and
        // the looper advances 5 s per round so a retry can fire.
        route("/manifest", "500", "");
        start();
        await(() -> request("POST /manifest") != null, 0);
        route("/manifest", "200", manifest(MAPPED));
        await(() -> events.contains("onStarted device-initialized"), 5);
        // At least two POSTs rather than exactly two, since how many retries happen before success
        // depends on timing.
        assertTrue(requests.stream().filter(r -> r.startsWith("POST /manifest")).count() >= 2);
    }

    @Test
    public void rejectedManifestKeepsTheCurrentOneAndItsETag() {
        route("/manifest", "200", manifest(MAPPED), "ETag", "e1");
        start();
        await("onStarted device-initialized");
        // With an unusable source served, the looper advances 60 s per round so refreshes run;
        // later POSTs must still send e1, showing the e2 reply was not accepted, and the mapped
        // source must stay.
        route("/manifest", "200", manifest("{'source_type':'other'}"), "ETag", "e2");
        await(() -> requests.stream().filter(r -> r.startsWith("POST /manifest")).count() >= 3, 60);
        assertTrue(request("POST /manifest").startsWith("POST /manifest e1 "));
        assertNotNull(ManifestLoader.currentInstance().getRequest().getAdSource());
    }

    @Test
    public void releasedLoaderEndsItsWorkerThread() throws Exception {
        route("/manifest", "200", manifest(MAPPED));
        start();
        await("onStarted device-initialized");
        AdLoader loader = ManifestLoader.currentInstance();
        // workerThread is read by reflection to check that release() lets that thread end within
        // 10 s.
        Field worker = ManifestLoader.class.getDeclaredField("workerThread");
        worker.setAccessible(true);
        Thread thread = (Thread) worker.get(loader);
        loader.release();
        thread.join(10000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void jsonPostsSendNonLatinTextAsUtf8AndReadCompressedReplies() throws Exception {
        // A non-Latin operator name must appear literally in the session body, i.e. sent as UTF-8
        // and not escaped.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.telephony.TelephonyManager.class))
                .setNetworkOperatorName("\u041c\u0422\u0421");
        route("/manifest", "200", manifest(MAPPED));
        start();
        await("onStarted device-initialized");
        assertTrue(request("POST /manifest").contains("\"carrier\":\"\u041c\u0422\u0421\""));

        // postJson is expected both to inflate a deflate-encoded reply and to send non-ASCII text
        // in its JSON body as UTF-8.
        route("/med", "200", "{'Status':'ok','Payload':'<VAST/>'}", "Content-Encoding", "deflate");
        assertNotNull(com.pelmevex.android.service.ads.HttpUtils.postJson(
                base + "/med", new JSONObject().put("zone", "Z\u00fcrich \u20ac"), activity));
        assertTrue(request("POST /med").endsWith(" {\"zone\":\"Z\u00fcrich \u20ac\"}"));
    }

    /**
     * Builds a one-asset batch whose callbacks record ok or failed, installs it as the storage
     * listener, and returns the first outcome.
     */
    String download(String url, File file, long size) {
        List<String> done = new CopyOnWriteArrayList<>();
        com.pelmevex.android.ad.AssetBatch batch = new com.pelmevex.android.ad.AssetBatch(
                () -> done.add("ok"), () -> done.add("failed"));
        batch.addAsset(new com.pelmevex.android.ad.Asset(url, file.getAbsolutePath(), size));
        StorageManager.getInstance(activity).setListener(batch);
        await(() -> !done.isEmpty(), 0);
        return done.get(0);
    }

    @Test
    public void failedAssetDownloadsGiveBackTheirConnections() {
        // One hundred failures of each kind come before the final download, so connections held by
        // failed downloads would accumulate; the second kind targets a subdirectory that is not
        // created here.
        File dir = StorageManager.getInstance(activity).getFile();
        route("/gone.png", "404", "");
        route("/img/a.png", "200", "PNG");
        for (int i = 0; i < 100; i++) {
            assertEquals("failed", download(base + "/gone.png", new File(dir, ".gone.png"), 3));
            assertEquals("failed", download(base + "/img/a.png", new File(dir, "removed/.img.a.png"), 3));
        }
        assertEquals("ok", download(base + "/img/a.png", new File(dir, ".img.a.png"), 3));
    }

    @Test
    public void brokenDownloadLeavesNoPartialFileForTheNextFetch() throws Exception {
        // Declares 3 bytes but writes one and closes, so the client receives a truncated body;
        // HttpServer uses this context over "/" because its path matches more closely.
        server.createContext("/cut", ex -> {
            ex.sendResponseHeaders(200, 3);
            ex.getResponseBody().write('P');
            ex.getResponseBody().flush();
            ex.close();
        });
        File file = new File(StorageManager.getInstance(activity).getFile(), ".v.mp4");
        // The second download to the same file must then succeed with the full content, so nothing
        // from the cut transfer may be reused.
        assertEquals("failed", download(base + "/cut", file, 0));
        route("/img/a.png", "200", "PNG");
        assertEquals("ok", download(base + "/img/a.png", file, 0));
        assertEquals("PNG", read(file));
    }

    @Test
    public void manifestWithoutKnownAdSourceReportsError100() {
        // An unknown source_type is expected to make start report code 100.
        route("/manifest", "200", manifest("{'source_type':'other'}"));
        start();
        await("onStarted 100 Manifest Not Found");
    }

    @Test
    public void doubleclickBuildsItsUrlsAndTheManifestRefreshSwitchesRules() {
        // The URL is expected as base_uri, developer id site1 and zone, then uri_properties, a
        // language, feat=geo and a numeric ord.
        route("/manifest", "200", manifest("{'source_type':'doubleclick','base_uri':'B/dfp/','uri_properties':'sz=320x480;'}"));
        route("/dfp/", "200", creative("11"));
        route("/ads", "200", creative("11"));
        route("/img/a.png", "200", "PNG");
        start();
        await("onStarted ");
        load("zoneA");
        await("onAdLoaded zoneA");
        assertTrue(PelmeVexSdk.getAdController("zoneA").getUrl(), Pattern.matches(Pattern.quote(base)
                + "/dfp/site1/zoneA;sz=320x480;lang=[a-z]+;feat=geo;ord=\\d+", PelmeVexSdk.getAdController("zoneA").getUrl()));

        // The refreshed manifest uses ad_server_url; the looper advances 60 s per round until the
        // refresh installs it. In the expected URL %SZ% comes from uri_properties, %APP_ID% is
        // app1, and everything after the first t= is encoded as one value: "a b&t=c" becomes
        // "a%20b%26t%3Dc".
        route("/manifest", "200", manifest("{'source_type':'doubleclick','uri_properties':'320x480',"
                + "'ad_server_url':'B/ads?sz=%SZ%&feat=%FEAT%&app=%APP_ID%&t=a b&t=c'}"));
        await(() -> ((DoubleClickAdSource) ManifestLoader.currentInstance().getRequest().getAdSource()).getAdServerUrl() != null, 60);
        load("zoneB");
        await("onAdLoaded zoneB");
        assertEquals(base + "/ads?sz=320x480&feat=geo&app=app1&t=a%20b%26t%3Dc", PelmeVexSdk.getAdController("zoneB").getUrl());

        // Without ad_server_url the base_uri rules must apply again, now with no uri_properties in
        // the URL.
        route("/manifest", "200", manifest("{'source_type':'doubleclick','base_uri':'B/dfp/'}"));
        await(() -> ((DoubleClickAdSource) ManifestLoader.currentInstance().getRequest().getAdSource()).getAdServerUrl() == null, 60);
        load("zoneC");
        await("onAdLoaded zoneC");
        String url = PelmeVexSdk.getAdController("zoneC").getUrl();
        assertTrue(url, Pattern.matches(Pattern.quote(base) + "/dfp/site1/zoneC;lang=[a-z]+;feat=geo;ord=\\d+", url));
    }

    @Test
    public void pelmevexCreativeLoadsItsAssetsOrFailsWithoutManifestEntry() throws Exception {
        readyAd("zone1");
        // Cached assets are expected under the external cache dir in .hide, with the URL path
        // flattened into a dot-prefixed name: /img/a.png becomes .img.a.png.
        File asset = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), ".hide/.img.a.png");
        assertEquals("PNG", read(asset));
        assertEquals(base + "/c11", PelmeVexSdk.getAdController("zone1").getUrl());
        // For this ad getType holds the rendered HTML: the image must point at the cached file and
        // the injection marker must be replaced by bridge script.
        String html = PelmeVexSdk.getAdController("zone1").getType();
        assertTrue(html, html.contains("<img src=\"file://" + asset.getAbsolutePath() + "\">"));
        assertTrue(html.contains("mbx_internal.raiseCommand") && !html.contains("INJECT_JAVASCRIPT"));

        // zone2 maps to /c99, whose creative id is not in the manifest, so its load must fail.
        load("zone2");
        await("onAdFailed zone2");
    }

    @Test
    public void vastLoadFollowsWrapperAndDownloadsVideoOrFailsWithoutMedia() throws Exception {
        // The ad call takes z from %ZONE% and extra params with %LANG%; /vast returns a wrapper
        // whose CDATA tag URI, surrounded by newlines, points to /inline.
        route("/manifest", "200", manifest("{'source_type':'vast','template_id':7,'ad_call_uri':'B/vast',"
                + "'ad_call_request_args':{'z':'%ZONE%'},'additional_ad_call_params':[{'device':'phone','lang':'%LANG%'}]}"));
        route("/vast", "200", "<VAST><Ad><Wrapper><Impression>B/imp1</Impression><VASTAdTagURI>\n<![CDATA[B/inline]]>\n</VASTAdTagURI>"
                + "</Wrapper></Ad></VAST>");
        // Duration 00:01:05 is expected as "65": 1 × 60 + 5 seconds.
        route("/inline", "200", "<VAST><Ad><InLine><Impression>B/imp2</Impression><Creatives><Creative><Linear>"
                + "<Duration>00:01:05</Duration><MediaFiles><MediaFile type='video/mp4'>B/media/v.mp4</MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
        route("/media/v.mp4", "200", "MP4");
        // ^#name#^ placeholders must be filled with zone zv, site site1 and the cached video's
        // file URL.
        route("/template", "200", "<html>^#zone#^ ^#site#^ <video src='^#video#^'></video>"
                + "<script src='B/template.js'></script><!--INJECT_JAVASCRIPT--></html>");
        route("/template.js", "200", "JS");
        start();
        await("onStarted ");
        load("zv");
        await("onAdLoaded zv");

        VastAd ad = (VastAd) PelmeVexSdk.getAdController("zv");
        // The wrapper call must carry z=zv; the lang value is not checked.
        assertNotNull(request("GET /vast?z=zv&lang="));
        assertEquals(base + "/media/v.mp4", ad.getMediaUrl());
        assertEquals("65", ad.getDuration());
        // The wrapper's impression must be kept in the final document alongside the inline one.
        assertTrue(ad.getXmlDoc().contains(base + "/imp1"));
        assertEquals("MP4", read(ad.getVideoFile()));
        assertTrue(ad.getUrl(), ad.getUrl().startsWith(base + "/template?") && ad.getUrl().contains("rewardText=Coins"));
        String js = new File(ad.getVideoFile().getParentFile(), ".template.js").getAbsolutePath();
        assertTrue(ad.getType(), ad.getType().startsWith("<html>zv site1 <video src=\"file://" + ad.getVideoFile().getAbsolutePath()
                + "\"></video><script src=\"file://" + js + "\"></script><script>"));

        // An inline reply without MediaFiles must make the next load of the same zone fail.
        route("/inline", "200", "<VAST><Ad><InLine><Creatives><Creative><Linear><Duration>00:00:10</Duration>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>");
        load("zv");
        await("onAdFailed zv");
    }

    @Test
    public void pelmevexAssetUrlWithQueryIsMadeLocalAndTrackerHeadersKeepTheLineItemId() throws Exception {
        // Stores the header as text, "null" when absent, so containsKey only waits for the tracker
        // request to arrive.
        Map<String, String> header = new ConcurrentHashMap<>();
        server.createContext("/li", ex -> {
            header.put("X-Li", String.valueOf(ex.getRequestHeaders().getFirst("X-Li")));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        // Adds a query to the asset URL in manifest and creative, and a tracker sending
        // %LINE_ITEM_ID% as a header on OnAdReady, expected to carry the creative's l1.
        route("/manifest", "200", manifest(MAPPED).replace("B/img/a.png", "B/img/a.png?v=1").replace("'trackers':[",
                "'trackers':[{'tracker_type':'li','url':'B/li','method':'GET','header':{'X-Li':'%LINE_ITEM_ID%'},"
                + "'triggers':[{'event':'OnAdReady'}]},"));
        route("/c11", "200", creative("11").replace("B/img/a.png", "B/img/a.png?v=1"));
        route("/img/a.png", "200", "PNG");
        start();
        await("onStarted ");
        load("zone1");
        await("onAdLoaded zone1");
        File asset = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), ".hide/.img.a.png");
        String html = PelmeVexSdk.getAdController("zone1").getType();
        // The query must be dropped when mapping to the cached file, giving the same .img.a.png
        // path as without it.
        assertTrue(html, html.contains("<img src=\"file://" + asset.getAbsolutePath() + "\">"));
        await(() -> header.containsKey("X-Li"), 0);
        assertEquals("l1", header.get("X-Li"));
    }

    @Test
    public void vastDocumentWithDollarAndTemplateAssetUrlWithQueryGoIntoTheAd() throws Exception {
        route("/manifest", "200", manifest("{'source_type':'vast','template_id':7,'ad_call_uri':'B/vast',"
                + "'ad_call_request_args':{'z':'%ZONE%'},'additional_ad_call_params':[{'device':'phone','lang':'%LANG%'}]}")
                .replace("B/template.js", "B/template.js?v=1"));
        // A '$' in the VAST document must reach the rendered ad unchanged, as must a template
        // script URL with a query.
        route("/vast", "200", "<VAST><Ad><InLine><Impression>B/imp?cb=$CB</Impression><Creatives><Creative><Linear>"
                + "<Duration>00:00:30</Duration><MediaFiles><MediaFile type='video/mp4'>B/media/v.mp4</MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
        route("/media/v.mp4", "200", "MP4");
        route("/template", "200", "<html>^#xml_doc#^<script src='B/template.js?v=1'></script><!--INJECT_JAVASCRIPT--></html>");
        route("/template.js", "200", "JS");
        start();
        await("onStarted ");
        load("zv");
        await("onAdLoaded zv");

        VastAd ad = (VastAd) PelmeVexSdk.getAdController("zv");
        String js = new File(ad.getVideoFile().getParentFile(), ".template.js").getAbsolutePath();
        assertTrue(ad.getType(), ad.getType().contains(base + "/imp?cb=$CB")
                && ad.getType().contains("<script src=\"file://" + js + "\"></script>"));
    }

    @Test
    public void failedFetchesGiveTheirConnectionsBack() throws Exception {
        route("/missing", "404", "");
        route("/ok", "200", "OK");
        // Fetches run on a daemon thread with a 30 s limit, so a fetcher left stuck after the 100
        // failed 404 fetches fails the test instead of hanging it.
        HttpFetcher fetcher = new HttpFetcher(AdServiceFactory.getInstance(activity));
        FutureTask<String> run = new FutureTask<>(() -> {
            for (int i = 0; i < 100; i++) {
                try {
                    // Each 404 is expected to throw; only the final fetch's body is checked.
                    fetcher.fetch(URI.create(base + "/missing"), null);
                } catch (Exception expected) {
                }
            }
            return new String(fetcher.fetch(URI.create(base + "/ok"), null).readAllBytes(), UTF_8);
        });
        Thread thread = new Thread(run);
        thread.setDaemon(true);
        thread.start();
        assertEquals("OK", run.get(30, TimeUnit.SECONDS));
    }

    @Test
    public void showOpensAdViewWithTheScriptBridgeAndTheAdsCloseReportsClosed() throws Exception {
        readyAd("zone1");
        AdViewActivity view = show("zone1");
        // The ad's web view is the content view's first child and must have been loaded with the
        // ad's rendered HTML.
        WebView web = (WebView) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        AbstractAd ad = PelmeVexSdk.getAdController("zone1");
        assertEquals(ad.getType(), shadow.getLastLoadDataWithBaseURL().data);
        await("onAdShown zone1");

        Object bridge = shadow.getJavascriptInterface("mbx_internal");
        // Creating an Events object through the bridge and calling close on it must report closed,
        // finish the activity and mark the ad closed.
        String id = raise(bridge, "{kind:'Create',namespace:'pelmevex',type:'Events',arguments:[]}").getString("id");
        raise(bridge, "{kind:'Method',namespace:'pelmevex',type:'Events',id:'" + id + "',name:'close',arguments:[]}");
        await("onAdClosed zone1");
        assertTrue(view.isFinishing() && ad.isClosed());
    }

    @Test
    public void manifestTrackersAreSentWithMacrosAndTargetingReplySetsTargeting() {
        route("/manifest", "200", manifest(MAPPED));
        // The targeting reply is a key/val list; age=30 must end up in the base parameters, and
        // the manifest tracker must be sent with event name, value ext and app id filled in.
        route("/target", "200", "[{'key':'age','val':'30'}]");
        start();
        await(() -> request("GET /track?e=OnManifestLoaded&v=ext&app=app1 ") != null
                && "30".equals(PelmeVexService.getBaseParams().get("age")), 0);
    }

    @Test
    public void manifestWithAnUnorderedSourceOrAnOddVarsObjectLoadsAndOneWithoutKnownSourceRenders() throws Exception {
        // Prepends one zone with an ordered and an unordered source, and Ad_Variables whose Vars
        // object has keys a, b and c; the expected map k→v shows a naming the key, b the value and
        // c ignored.
        route("/manifest", "200", manifest(MAPPED).replaceFirst("\\{", "{'additional_ad_sources':[{'zone':'zone1','sources':["
                + "{'source_type':'mapped','source_order':1},{'source_type':'mapped'}]}],'Ad_Variables':[{'Zone':'zone1',"
                + "'Product_Variables':[{'Product':'game','Vars':[{'a':'k','b':'v','c':'x'}]}]}],"));
        start();
        await("onStarted device-initialized");
        assertEquals(Map.of("k", "v"), ManifestLoader.currentInstance().getRequest().getAdVariables().get("zone1").get(0)
                .getVariables().get("game"));

        // A manifest with an unknown source is parsed directly; its string form must still include
        // the developer block.
        Manifest unknown = new Manifest();
        unknown.readJson(new JSONObject(manifest("{'source_type':'other'}").replace('\'', '"').replace("B/", base + "/")));
        assertTrue(unknown.toString().contains("\"developer\""));
    }

    @Test
    public void pendingAttributionIsPostedAsUtf8() throws Exception {
        String trigger = activity.getPackageName();
        File dir = new File(Environment.getExternalStorageDirectory(), "temp");
        dir.mkdirs();
        // A pending attribution is written as a serialized Java string to temp/.atrb plus the
        // package name on external storage before start; the CPI POST must keep the non-ASCII
        // transaction intact.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, ".atrb" + trigger)))) {
            out.writeObject("{'" + trigger + "':{'ts':5,'transaction':'tx-\u00fc'}}");
        }
        route("/manifest", "200", manifest(MAPPED));
        start();
        await(() -> request("POST /cpi") != null, 0);
        String post = request("POST /cpi");
        assertEquals("tx-\u00fc", new JSONObject(post.substring(post.indexOf('{'))).getString("transaction"));
    }

    @Test
    public void adRecordedWhileTheProfileIsPostedIsKeptAndTheProfileIsPostedAsUtf8() throws Exception {
        readyAd("zone1");
        // The dispatcher's static handler is blocked by a task waiting on gate, so work queued by
        // the first addAd and by show waits while zone2 is recorded. After release exactly one
        // profile post is expected, holding the first two ads, with zone2 still pending.
        Field dispatcher = BackgroundDispatcher.class.getDeclaredField("handler");
        dispatcher.setAccessible(true);
        CountDownLatch gate = new CountDownLatch(1);
        UserProfile profile = new UserProfile(activity);
        try {
            ((Handler) dispatcher.get(null)).post(() -> {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            });
            profile.addAd("z\u00f6ne", "o0", "l0", "10");
            show("zone1");
            profile.addAd("zone2", "o2", "l2", "99");
        } finally {
            // Released in finally so a failure above cannot leave the dispatcher thread blocked.
            gate.countDown();
        }
        await(() -> profile.getPostCount() == 1 && profile.getAds().length() == 1, 0);
        assertEquals("zone2", profile.getAds().getJSONObject(0).getString("zone"));
        String post = request("POST /profile");
        JSONObject sent = new JSONObject(post.substring(post.indexOf('{')));
        assertEquals("z\u00f6ne", sent.getJSONArray("zone").get(0));
        assertEquals("zone1", sent.getJSONArray("zone").get(1));
    }

    @Test
    public void shownAdIsRecordedAndTheDueProfileIsPosted() throws Exception {
        readyAd("zone1");
        show("zone1");
        // Showing zone1 must record zone1, creative 11 and order o1 from the creative script, and
        // post the profile without further calls.
        await(() -> request("POST /profile") != null, 0);
        String post = request("POST /profile");
        JSONObject profile = new JSONObject(post.substring(post.indexOf('{')));
        assertEquals("zone1", profile.getJSONArray("zone").get(0));
        assertEquals("11", profile.getJSONArray("cr").get(0));
        assertEquals("o1", profile.getJSONArray("ord").get(0));
    }

    @Test
    public void pendingAttributionIsPostedAtStart() throws Exception {
        String trigger = activity.getPackageName();
        File dir = new File(Environment.getExternalStorageDirectory(), "temp");
        dir.mkdirs();
        // Besides the CPI fields, the pending file must be deleted once posted.
        File pending = new File(dir, ".atrb" + trigger);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(pending))) {
            out.writeObject("{'" + trigger + "':{'ts':5,'transaction':'tx1'}}");
        }
        route("/manifest", "200", manifest(MAPPED));
        start();
        await(() -> request("POST /cpi") != null, 0);
        String post = request("POST /cpi");
        JSONObject cpi = new JSONObject(post.substring(post.indexOf('{')));
        assertEquals("tx1", cpi.getString("transaction"));
        assertEquals(5, cpi.getLong("ts"));
        assertEquals(trigger, cpi.getString("trg"));
        assertEquals("guid", cpi.getJSONArray("attrs").getJSONObject(0).getString("name"));
        assertFalse(pending.exists());
    }

    /**
     * Public field and method used as script targets in the next test.
     */
    public static class Counter {
        public int count;

        public int scale(int times, int plus) {
            return count * times + plus;
        }
    }

    @Test
    public void scriptCommandsCreateSetGetCallAndDestroyARegisteredType() throws Exception {
        ScriptBridge bridge = ScriptBridge.getInstance();
        WebView web = new WebView(activity);
        String id = createFromScript(web, Counter.class);
        Object js = shadowOf(web).getJavascriptInterface("mbx_internal");
        String target = "{id:'" + id + "',namespace:'test',type:'Counter',arguments:[";

        // Arguments are named argN:type; scale's arguments are sent as arg1 then arg0 and must be
        // matched by index: count 2 × times 3 + plus 1 = 7.
        raise(js, target + "{name:'arg0:int',value:2}],kind:'SetProperty',name:'count'}");
        assertEquals("2", raise(js, target + "],kind:'GetProperty',name:'count'}").getString("result"));
        assertEquals(7, raise(js, target + "{name:'arg1:int',value:1},{name:'arg0:int',value:3}],kind:'Method',name:'scale'}")
                .getInt("result"));
        // After Destroy the same id must be reported as no longer valid.
        raise(js, target + "],kind:'Destroy'}");
        assertFalse(raise(js, target + "],kind:'GetProperty',name:'count'}").getBoolean("is_valid"));
        // encodeBoolean's script text is expected to list argN:int descriptors fed from
        // arguments[N].
        assertTrue(bridge.encodeBoolean(false).contains("{name:'arg0:int',value:arguments[0]},{name:'arg1:int'"));
    }

    public static class Note {
        /**
         * Double and single quotes plus a backslash, which must survive both the JSON reply and
         * the script callback.
         */
        public String text = "say \"it's\" \\o/";

        public String echo(String s) {
            return s;
        }

        public double half(double d) {
            return d / 2;
        }

        public int same(int n) {
            return n;
        }
    }

    @Test
    public void scriptResultsKeepQuotesBackslashesAndFractionsInRepliesAndCallbacks() throws Exception {
        ScriptBridge bridge = ScriptBridge.getInstance();
        WebView web = new WebView(activity);
        String id = createFromScript(web, Note.class);
        Object js = shadowOf(web).getJavascriptInterface("mbx_internal");
        String target = "{id:'" + id + "',namespace:'test',type:'Note',arguments:[";
        String text = new Note().text;
        String get = target + "],kind:'GetProperty',name:'text'}";
        String echo = target + "{name:'arg0:class java.lang.String',value:" + JSONObject.quote(text) + "}],kind:'Method',name:'echo'}";

        assertEquals(text, raise(js, get).getString("result"));
        assertEquals(text, raise(js, echo).getString("result"));
        // -1.5 halved must give -0.75, so fractions are kept; -1.7 for an int parameter is
        // expected as -2, i.e. rounded rather than truncated toward zero.
        assertEquals(-0.75, raise(js, target + "{name:'arg0:double',value:-1.5}],kind:'Method',name:'half'}").getDouble("result"), 0);
        assertEquals(-2, raise(js, target + "{name:'arg0:int',value:-1.7}],kind:'Method',name:'same'}").getInt("result"));
        for (String command : new String[] {get, echo}) {
            // dispatchCommand answers through a loaded script URL; after idling the main looper,
            // the text between the first '(' and the last character is parsed as an array of id
            // and reply JSON.
            bridge.dispatchCommand(command);
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(web).getLastLoadedUrl();
            org.json.JSONArray args = new org.json.JSONArray("[" + script.substring(script.indexOf('(') + 1, script.length() - 1) + "]");
            assertEquals(id, args.getString(0));
            assertEquals(text, new JSONObject(args.getString(1)).getString("result"));
        }
    }

    @Test
    public void defaultApptrakStaysWhenTheManifestsOwnIsSkippedAndSendsTheValueEncoded() {
        // With the manifest's own tracker switched to POST, a GET to the metrics URL from setUp
        // must still report OnAdRequested, with "my zone" form-encoded as my+zone.
        route("/manifest", "200", manifest(MAPPED).replace("'GET','triggers':[{'event':'OnManifestLoaded'}]",
                "'POST','triggers':[{'event':'OnManifestLoaded'}]"));
        start();
        await("onStarted ");
        load("my zone");
        await(() -> requests.stream().anyMatch(r -> r.startsWith("GET /metrics?")
                && r.contains("mbrixAction=OnAdRequested&") && r.contains("mbrixValue=my+zone ")), 0);
    }

    @Test
    public void trackerPartsPostRightAfterStartEmptyUnsetMacrosAndReleaseTheirConnection() throws Exception {
        // Posted work must run right after start; the latch waits at most 5 s.
        com.pelmevex.android.tracking.WorkerLooper worker = new com.pelmevex.android.tracking.WorkerLooper();
        worker.start();
        java.util.concurrent.CountDownLatch ran = new java.util.concurrent.CountDownLatch(1);
        worker.post(ran::countDown);
        assertTrue(ran.await(5, java.util.concurrent.TimeUnit.SECONDS));

        // An unset macro must be replaced by an empty string instead of left in place.
        assertEquals("tz=", MacroRegistry.getInstance().replaceMacros("tz=%TIME_ZONE%"));

        // A raw socket with backlog 1 reads the tracker request by hand, checks the request line
        // and answers with a complete 2-byte body.
        try (java.net.ServerSocket tracker = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            com.pelmevex.android.tracking.TrackerRequest request = new com.pelmevex.android.tracking.TrackerRequest(
                    "t", "http://127.0.0.1:" + tracker.getLocalPort() + "/t?e=%EVENT_NAME%", null, false);
            new Thread(() -> {
                try {
                    // send runs on its own thread because it waits for the reply written below.
                    request.send("OnAdReady", "", MacroRegistry.getInstance(), null);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }).start();
            try (java.net.Socket connection = tracker.accept()) {
                java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(connection.getInputStream(), UTF_8));
                assertTrue(in.readLine().startsWith("GET /t?e=OnAdReady "));
                // Skips header lines up to the blank line that ends them.
                while (!in.readLine().isEmpty()) {
                }
                connection.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes(UTF_8));
                connection.setSoTimeout(5000);
                // read() returning -1 within 5 s shows the client closed its connection after the
                // reply.
                assertEquals(-1, in.read());
            }
        }
    }
}
