package com.facebook.appevents.internal;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

/**
 * Logs the start and the end of sessions.
 */
class SessionLogger {
    /**
     * Logs a session's end with its length in seconds, from its start to its last event.
     */
    static void logDeactivateApp(Context context, String activityName, SessionInfo session, String applicationId) {
        // Integer division truncates. For example, start 10,000 and last event 75,500 give 65,500
        // / 1000 = 65 s.
        long lengthInSeconds = (session.getSessionLastEventTime() - session.getSessionStartTime()) / 1000L;
        Bundle params = activityParams(activityName, session.getSourceApplicationInfo());
        // The session id and interruption count are sent only with the session end.
        params.putString("_session_id", session.getSessionId().toString());
        params.putInt("_interruptions", session.getInterruptionCount());
        AppEventsLogger.newLogger(context, applicationId).logEvent("fb_mobile_deactivate_app", lengthInSeconds, params);
    }

    /**
     * Logs a session's start. sourceInfo is null when the source application is not known.
     */
    static void logActivateApp(Context context, String activityName, SourceApplicationInfo sourceInfo, String applicationId) {
        // A session start is logged with the value 0.
        AppEventsLogger.newLogger(context, applicationId).logEvent("fb_mobile_activate_app", 0, activityParams(activityName, sourceInfo));
    }

    private static Bundle activityParams(String activityName, SourceApplicationInfo sourceInfo) {
        Bundle params = new Bundle();
        params.putString("_activity_name", activityName);
        // An unknown source is reported as "Unclassified".
        params.putString("_launch_source", sourceInfo == null ? "Unclassified" : sourceInfo.getCallingApplicationPackage());
        return params;
    }
}
