/*
 * Turns activity lifecycle callbacks into app session events. startTracking registers the
 * callbacks once. Create, resume and pause each take their time on the main thread and then queue
 * a task on the single-thread executor, and that task starts, extends or ends the shared
 * currentSession and stores it in preferences. When a pause leaves no activity in the foreground,
 * it schedules an end-of-session task after the session timeout. The next resume cancels that task
 * through currentFuture. foregroundActivityCount, resumes minus pauses, decides whether the app
 * counts as in the background.
 */
package com.facebook.appevents.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.FetchedAppSettings;
import com.facebook.internal.FetchedAppSettingsManager;
import com.facebook.internal.Utility;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Session tracking driven by activity lifecycle callbacks. All reads and writes of the session in
 * currentSession run on singleThreadExecutor, so queued tasks run in the order the callbacks arrived.
 */
public class ActivityLifecycleTracker {
    private static final String TAG = ActivityLifecycleTracker.class.getCanonicalName();
    /**
     * One worker thread runs the session tasks in order and also runs the delayed end-of-session
     * task, so that task never overlaps a resume or pause task.
     */
    private static final ScheduledExecutorService singleThreadExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Resumes minus pauses, reset to 0 if it goes negative; pause tasks and the delayed end task
     * read it to tell whether any activity is still in the foreground.
     */
    private static AtomicInteger foregroundActivityCount = new AtomicInteger(0);
    /**
     * Guards startTracking so that the callbacks are registered at most once in a process.
     */
    private static AtomicBoolean tracking = new AtomicBoolean(false);
    /**
     * Main-thread time of the latest resume, copied into each pause task to measure the time spent
     * in that activity; 0 until the first resume.
     */
    private static long currentActivityAppearTime;
    private static String appId;
    /**
     * The pending end-of-session task, if any; the next resume or pause cancels it.
     */
    private static volatile ScheduledFuture currentFuture;
    /**
     * Null before the first task creates a session and again after the delayed end task clears it.
     */
    private static volatile SessionInfo currentSession;

    public static void startTracking(Application application, final String applicationId) {
        // Only the first call gets past compareAndSet; later calls, even with another id, are
        // ignored and the first appId stays.
        if (tracking.compareAndSet(false, true)) {
            appId = applicationId;
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    AppEventUtility.assertIsMainThread();
                    ActivityLifecycleTracker.onActivityCreated(activity);
                }

                public void onActivityDestroyed(Activity activity) {
                }

                public void onActivityPaused(Activity activity) {
                    AppEventUtility.assertIsMainThread();
                    ActivityLifecycleTracker.onActivityPaused(activity);
                }

                public void onActivityResumed(Activity activity) {
                    AppEventUtility.assertIsMainThread();
                    ActivityLifecycleTracker.onActivityResumed(activity);
                }

                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                public void onActivityStarted(Activity activity) {
                }

                public void onActivityStopped(Activity activity) {
                    AppEventsLogger.onContextStop();
                }
            });
        }
    }

    /**
     * Reads currentSession directly rather than through the executor, so it returns null until a
     * queued task has created a session.
     */
    public static UUID getCurrentSessionGuid() {
        UUID sessionId = null;
        if (currentSession != null) {
            sessionId = currentSession.getSessionId();
        }
        return sessionId;
    }

    public static void onActivityCreated(final Activity activity) {
        // Taken on the calling thread so the session starts at the callback time, not at the time
        // the task runs.
        final long timestamp = System.currentTimeMillis();
        final Runnable task = new Runnable() {
            public void run() {
                // Only a create that finds no session starts one; creates during a live session
                // change nothing.
                if (currentSession == null) {
                    Context context = activity.getApplicationContext();
                    String activityName = Utility.getActivityName(activity);

                    // The stored session's length comes from its saved start and last event times,
                    // not from the current time.
                    SessionInfo previousSession = SessionInfo.getStoredSessionInfo();

                    // A session stored earlier is logged as ended first.
                    if (previousSession != null) {
                        SessionLogger.logDeactivateApp(context, activityName, previousSession, appId);
                    }

                    // The session has no last event time yet; the resume task queued after it sets
                    // one.
                    currentSession = new SessionInfo(timestamp, null);
                    // Only this path records the source application; sessions started by a resume
                    // or a pause keep it null, so their events report Unclassified.
                    SourceApplicationInfo sourceApplicationInfo = SourceApplicationInfo.Factory.create(activity);
                    currentSession.setSourceApplicationInfo(sourceApplicationInfo);
                    SessionLogger.logActivateApp(context, activityName, sourceApplicationInfo, appId);
                }
            }
        };
        singleThreadExecutor.execute(task);
    }

    public static void onActivityResumed(final Activity activity) {
        // Counted before the task is queued, so a delayed end task that runs ahead of this resume
        // task already sees an activity in the foreground.
        foregroundActivityCount.incrementAndGet();
        cancelCurrentTask();
        final long currentTime = System.currentTimeMillis();
        // The next pause reads this on the main thread.
        currentActivityAppearTime = currentTime;

        final Runnable task = new Runnable() {
            public void run() {
                Context context = activity.getApplicationContext();
                String activityName = Utility.getActivityName(activity);

                // A resume with no session, either with no create before it or after the end task
                // cleared the session, starts a new session and logs an activation with no source.
                if (currentSession == null) {
                    currentSession = new SessionInfo(currentTime, null);
                    SessionLogger.logActivateApp(context, activityName, null, appId);
                } else if (currentSession.getSessionLastEventTime() != null) {
                    // Example with a 60 s timeout: a gap of 70,000 ms exceeds 60,000, ends the old
                    // session and starts a new one. A gap of 5,000 ms takes only the interruption branch,
                    // and 800 ms takes neither.
                    long suspendTime = currentTime - currentSession.getSessionLastEventTime();
                    if (suspendTime > getSessionTimeoutInSeconds() * 1000) {
                        // The old session is logged with its stored last event time, so its length
                        // leaves out the gap.
                        SessionLogger.logDeactivateApp(context, activityName, currentSession, appId);
                        SessionLogger.logActivateApp(context, activityName, null, appId);
                        currentSession = new SessionInfo(currentTime, null);
                    } else if (suspendTime > 1000) {
                        currentSession.incrementInterruptionCount();
                    }
                }
                // Every branch arrives here with a non-null session; it is stored so that the next
                // process can end it if this one stops first.
                currentSession.setSessionLastEventTime(currentTime);
                currentSession.writeSessionToDisk();
            }
        };
        singleThreadExecutor.execute(task);
    }

    private static void onActivityPaused(final Activity activity) {
        // A count below zero means more pauses than resumes; clamping it to 0 lets a single later
        // resume bring the app back to the foreground.
        if (foregroundActivityCount.decrementAndGet() < 0) {
            foregroundActivityCount.set(0);
            Log.w(TAG, "Unexpected activity pause without a matching activity resume. Logging data may be incorrect. Make sure you call activateApp from your Application's onCreate method");
        }
        cancelCurrentTask();
        final long currentTime = System.currentTimeMillis();
        final Context context = activity.getApplicationContext();
        final String activityName = Utility.getActivityName(activity);
        // Copied now because a resume after this pause overwrites the field before the task runs.
        final long lastResumeTime = currentActivityAppearTime;

        final Runnable task = new Runnable() {
            public void run() {
                // A pause can come before any session exists; a bare session is created so that
                // the pause time can be stored.
                if (currentSession == null) {
                    currentSession = new SessionInfo(currentTime, null);
                }

                // A later resume measures its gap from this pause time.
                currentSession.setSessionLastEventTime(currentTime);

                // End the session if no activity resumes before the timeout.
                if (foregroundActivityCount.get() <= 0) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            // Checked again when the timer fires, since a resume may have raised
                            // the count after the task was scheduled.
                            if (foregroundActivityCount.get() <= 0) {
                                SessionLogger.logDeactivateApp(context, activityName, currentSession, appId);
                                SessionInfo.clearSavedSessionFromDisk();
                                currentSession = null;
                            }
                            currentFuture = null;
                        }
                    };

                    // Uses the timeout in force at pause time; changed settings take effect at the
                    // next pause.
                    currentFuture = singleThreadExecutor.schedule(runnable, getSessionTimeoutInSeconds(), TimeUnit.SECONDS);
                }

                long timeSpentInSeconds = 0L;

                if (lastResumeTime > 0L) {
                    // Integer division truncates, so 2,999 ms gives 2 s. With no recorded resume
                    // the value stays 0, and logActivityTimeSpentEvent logs nothing for 0.
                    timeSpentInSeconds = (currentTime - lastResumeTime) / 1000L;
                }

                AutomaticAnalyticsLogger.logActivityTimeSpentEvent(context, appId, activityName, timeSpentInSeconds);
                currentSession.writeSessionToDisk();
            }
        };
        singleThreadExecutor.execute(task);
    }

    /**
     * Session timeout in seconds, taken from settings already cached without a network query.
     * The default timeout applies until settings are available.
     */
    private static int getSessionTimeoutInSeconds() {
        // Example: with no cached settings this returns 60, the value from Constants.
        FetchedAppSettings settings = FetchedAppSettingsManager.getAppSettingsWithoutQuery(FacebookSdk.getApplicationId());
        return settings == null ? Constants.getDefaultAppEventsSessionTimeoutInSeconds() : settings.getSessionTimeoutInSeconds();
    }

    private static void cancelCurrentTask() {
        if (currentFuture != null) {
            // With false, an end task that is already running finishes; a cancelled task that has
            // not started never runs.
            currentFuture.cancel(false);
        }
        currentFuture = null;
    }
}
