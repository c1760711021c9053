/*
 * Records how long an activity was on screen as an app event, with the activity name as a
 * parameter, but only when the fetched settings for the application allow automatic logging.
 */
package com.facebook.appevents.internal;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.FetchedAppSettingsManager;

class AutomaticAnalyticsLogger {
    public static void logActivityTimeSpentEvent(Context context, String applicationId, String activityName, long timeSpentInSeconds) {
        AppEventsLogger appEventLogger = AppEventsLogger.newLogger(context);

        // A duration of 0 or below logs nothing, even when automatic logging is on.
        if (FetchedAppSettingsManager.queryAppSettings(applicationId, false).getAutomaticLoggingEnabled() && timeSpentInSeconds > 0L) {
            Bundle params = new Bundle(1);
            params.putCharSequence("fb_aa_time_spent_view_name", activityName);
            appEventLogger.logEvent("fb_aa_time_spent_on_view", timeSpentInSeconds, params);
        }
    }
}
