package com.facebook.appevents.a;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

/**
 * Logs the start and the end of sessions.
 */
class g {
    /**
     * Logs a session's end with its length in seconds, from its start to its last event.
     */
    static void a(Context context, String activityName, f session, String applicationId) {
        long lengthInSeconds = (session.c() - session.d()) / 1000L;
        Bundle params = a(activityName, session.h());
        params.putString("_session_id", session.g().toString());
        params.putInt("_interruptions", session.i());
        AppEventsLogger.newLogger(context, applicationId).logEvent("fb_mobile_deactivate_app", lengthInSeconds, params);
    }

    /**
     * Logs a session's start. sourceInfo is null when the source application is not known.
     */
    static void a(Context context, String activityName, h sourceInfo, String applicationId) {
        AppEventsLogger.newLogger(context, applicationId).logEvent("fb_mobile_activate_app", 0, a(activityName, sourceInfo));
    }

    private static Bundle a(String activityName, h sourceInfo) {
        Bundle params = new Bundle();
        params.putString("_activity_name", activityName);
        params.putString("_launch_source", sourceInfo == null ? "Unclassified" : sourceInfo.a());
        return params;
    }
}
