// Stand-in for the analytics SDK's event logger: records the events it is asked to log, in memory.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike the SDK's logger, which batches events and uploads them, logEvent here only appends to
 * the shared events list, which nothing here clears or sends.
 */
public class AppEventsLogger {
    public static final List<Event> events = new CopyOnWriteArrayList<>();
    private final String applicationId;

    private AppEventsLogger(String applicationId) { this.applicationId = applicationId; }

    public static AppEventsLogger newLogger(Context context) { return newLogger(context, null); }

    public static AppEventsLogger newLogger(Context context, String applicationId) {
        return new AppEventsLogger(applicationId == null ? FacebookSdk.getApplicationId() : applicationId);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        events.add(new Event(applicationId, eventName, valueToSum, parameters));
    }

    /** The events stay in memory; there is nothing to send. */
    public static void onContextStop() {}

    public static final class Event {
        public final String applicationId, name;
        public final double value;
        public final Bundle params;

        Event(String applicationId, String name, double value, Bundle params) {
            this.applicationId = applicationId;
            this.name = name;
            this.value = value;
            this.params = params;
        }
    }
}
