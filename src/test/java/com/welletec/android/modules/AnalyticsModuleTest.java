/*
 * Checks the analytics module against the Flurry fake and a real Countly client talking to a local
 * HTTP server. Events go in through the module's dispatch as command 2 with flag, type, count,
 * sum, id and segment arguments. Sessions follow the UnityPlayerActivity's pause and resume.
 * Static flags on AnalyticsModule and the Flurry fake are cleared before each test, and the
 * activity is destroyed after it, so each test starts uninitialised.
 */
package com.welletec.android.modules;

import static com.welletec.android.modules.GameCalls.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import com.flurry.android.FlurryAgent;
import com.sun.net.httpserver.HttpServer;
import com.welletec.blockybronco.UnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ly.count.android.sdk.Countly;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsModuleTest {
    private ActivityController<UnityPlayerActivity> controller;
    private final AnalyticsModule module = new AnalyticsModule();

    @Before
    public void freshProcess() throws Exception {
        GameCalls.freshProcess();
        // These statics outlive a single test in the same JVM, so each named flag is set back to
        // false.
        for (String flag : new String[] {"initialised", "flurryEnabled", "countlyEnabled", "debugLogging"}) {
            GameCalls.setStatic(AnalyticsModule.class, flag, false);
        }
        FlurryAgent.apiKey = null;
        FlurryAgent.session = null;
        FlurryAgent.events.clear();
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    @After
    public void endProcess() throws Exception {
        controller.pause().stop().destroy();
        GameCalls.freshProcess();
    }

    private void recordEvent(int flags, int type, int count, double sum, String id, String... segments) throws Throwable {
        // Segments go in as one String array in the last slot, not spread into the data array.
        call(module, "dispatch", 2, new Object[] {flags, type, count, sum, id, segments});
    }

    @Test
    public void flurrySessionsFollowTheActivityAndEventsCarryTheirPairs() throws Throwable {
        Activity activity = controller.get();
        // A key and true start a Flurry session on the current activity at once; pause ends it and
        // resume starts it again.
        AnalyticsModule.init("flurry-key", true);
        assertEquals("flurry-key", FlurryAgent.apiKey);
        assertSame(activity, FlurryAgent.session);
        controller.pause();
        assertNull(FlurryAgent.session);
        controller.resume();
        assertSame(activity, FlurryAgent.session);

        // Segments pair up in order, and an odd one out is dropped: "a", "1", "b" gives only a=1.
        recordEvent(1, 0, 1, 0.0, "plain", "a", "1", "b");
        // A pair with an empty key is dropped too, so "", "x" is absent from the parameters.
        recordEvent(1, 1, 1, 0.0, "level", "k", "v", "", "x");
        // Type 2 with the same id ends the timed "level" event and merges its pairs into it, so
        // three calls store only two events.
        recordEvent(1, 2, 1, 0.0, "level", "result", "won");
        assertEquals(2, FlurryAgent.events.size());
        FlurryAgent.Event plain = FlurryAgent.events.get(0);
        assertEquals("plain", plain.name);
        assertFalse(plain.timed);
        assertEquals(map("a", "1"), plain.parameters);
        FlurryAgent.Event level = FlurryAgent.events.get(1);
        assertTrue(level.timed);
        assertTrue(level.ended);
        assertEquals(map("k", "v", "result", "won"), level.parameters);
    }

    @Test
    public void countlyEventsReachTheServerWhenTheSessionEndsAndAnEmptyUrlTurnsItOff() throws Throwable {
        // Countly sends each request (begin_session, events, end_session) to {url}/i, as a query or a form.
        BlockingQueue<Uri> requests = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port; the real one is read back below for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/i", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                String query = exchange.getRequestURI().getRawQuery();
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Query string and form body are joined into one query, so getQueryParameter finds
                // a field whichever way Countly sent it.
                requests.add(Uri.parse("?" + (query == null ? "" : query) + "&" + body));
            }
            // Every request gets a 200 with a success result body.
            byte[] answer = "{\"result\":\"Success\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            // Empty Flurry key and false, so only Countly is set up, by command 0 with the server
            // URL and then command 1 with the app key.
            AnalyticsModule.init("", false);
            call(module, "dispatch", 0, new Object[] {url});
            call(module, "dispatch", 1, new Object[] {"app-key"});
            recordEvent(2, 0, 3, 1.5, "level_done", "lvl", "4");
            // Pausing ends the session, which sends the recorded event to the server.
            controller.pause();
            List<JSONObject> sent = eventsUntilSessionEnd(requests);
            assertEquals(1, sent.size());
            JSONObject event = sent.get(0);
            assertEquals("level_done", event.getString("key"));
            assertEquals(3, event.getInt("count"));
            assertEquals(1.5, event.getDouble("sum"), 0);
            assertEquals("4", event.getJSONObject("segmentation").getString("lvl"));

            // An empty URL turns Countly off: the event recorded while off does not arrive, even
            // after the URL is set again.
            call(module, "dispatch", 0, new Object[] {""});
            controller.resume();
            recordEvent(2, 0, 1, 0.0, "while_off");
            controller.pause();
            call(module, "dispatch", 0, new Object[] {url});
            controller.resume();
            // Timed events (type 1) are not sent to Countly, so only back_on arrives.
            recordEvent(2, 1, 1, 0.0, "timed_is_flurry_only");
            recordEvent(2, 0, 1, 0.0, "back_on");
            controller.pause();
            sent = eventsUntilSessionEnd(requests);
            assertEquals(1, sent.size());
            assertEquals("back_on", sent.get(0).getString("key"));
        } finally {
            // halt resets the Countly singleton so a later test can initialise it again.
            Countly.sharedInstance().halt();
            server.stop(0);
        }
    }

    /**
     * The events in the requests up to the next end_session; every request carries the app key. Requests
     * stored before the SDK has the advertising id, or while it is still finishing an earlier send, wait
     * for its next heartbeat, a minute away; doStoredRequests stands in for that heartbeat.
     */
    private static List<JSONObject> eventsUntilSessionEnd(BlockingQueue<Uri> requests) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // Five-second limit; each empty 100 ms poll checks it and then flushes stored requests.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (true) {
            Uri request = requests.poll(100, TimeUnit.MILLISECONDS);
            if (request == null) {
                assertTrue("no end_session reached the server", System.nanoTime() < deadline);
                Countly.sharedInstance().doStoredRequests();
                continue;
            }
            assertEquals("app-key", request.getQueryParameter("app_key"));
            if (request.getQueryParameter("events") != null) {
                JSONArray array = new JSONArray(request.getQueryParameter("events"));
                for (int i = 0; i < array.length(); i++) events.add(array.getJSONObject(i));
            }
            // Returns at the first end_session; any later requests stay queued for the next call.
            if (request.getQueryParameter("end_session") != null) return events;
        }
    }

    @Test
    public void initCountlyBeforeInitThrows() {
        // Comparing classes means the exception has to be exactly RuntimeException, not a
        // subclass.
        assertEquals(RuntimeException.class,
                assertThrows(RuntimeException.class, () -> call(module, "dispatch", 1, new Object[] {"app-key"})).getClass());
    }

    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new HashMap<>();
        // Reads key then value; an odd number of arguments would throw
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }
}
