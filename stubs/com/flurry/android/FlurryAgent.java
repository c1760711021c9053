// Stand-in for the Flurry analytics SDK: keeps the api key it was built with, the open session and
// the events it is given, instead of sending them anywhere.
package com.flurry.android;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FlurryAgent {
    /** A logged event; a timed one is open until ended. */
    public static final class Event {
        public final String name;
        public final Map<String, String> parameters;
        public final boolean timed;
        public volatile boolean ended;

        Event(String name, Map<String, String> parameters, boolean timed) {
            this.name = name;
            this.parameters = new HashMap<>(parameters);
            this.timed = timed;
        }
    }

    public static volatile String apiKey;
    /** The context whose session is open, or null. */
    public static volatile Context session;
    public static final List<Event> events = new CopyOnWriteArrayList<>();

    private FlurryAgent() {}

    public static final class Builder {
        /**
         * Both log settings are dropped here, unlike Flurry's builder, which turns its log output
         * on or off and sets its log level.
         */
        public Builder withLogEnabled(boolean enabled) { return this; }

        public Builder withLogLevel(int level) { return this; }

        public void build(Context context, String key) { apiKey = key; }
    }

    public static void onStartSession(Context context) { session = context; }

    public static void onEndSession(Context context) { if (session == context) session = null; }

    /** False, and nothing kept, before the agent is built. */
    public static boolean logEvent(String name, Map<String, String> parameters, boolean timed) {
        if (apiKey == null) return false;
        events.add(new Event(name, parameters, timed));
        return true;
    }

    /** Ends the open timed event of that name; the parameters given are added to its own. */
    public static void endTimedEvent(String name, Map<String, String> parameters) {
        for (Event event : events) {
            if (event.timed && !event.ended && event.name.equals(name)) {
                event.parameters.putAll(parameters);
                event.ended = true;
                return;
            }
        }
    }
}
