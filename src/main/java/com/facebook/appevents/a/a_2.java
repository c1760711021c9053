package com.facebook.appevents.a;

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
 * e run on the single-thread executor b, so queued tasks run in the order the callbacks arrived.
 */
public class a_2 {
    private static final String a = a_2.class.getCanonicalName();
    private static final ScheduledExecutorService b = Executors.newSingleThreadScheduledExecutor();
    private static AtomicInteger d = new AtomicInteger(0);
    private static AtomicBoolean f_3 = new AtomicBoolean(false);
    private static long h_3;
    private static String g_3;
    private static volatile ScheduledFuture c;
    private static volatile f e;

    /**
     * Registers the callbacks only on the first call. Later calls keep the first applicationId and
     * register nothing.
     */
    public static void a(Application application, final String applicationId) {
        if (f_3.compareAndSet(false, true)) {
            a_2.g_3 = applicationId;
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    b_2.b();
                    a_2.a(activity);
                }

                public void onActivityDestroyed(Activity activity) {
                }

                public void onActivityPaused(Activity activity) {
                    b_2.b();
                    a_2.d(activity);
                }

                public void onActivityResumed(Activity activity) {
                    b_2.b();
                    a_2.b(activity);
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
     * Returns null while no session is open.
     */
    public static UUID a() {
        UUID sessionId = null;
        if (e != null) {
            sessionId = e.g();
        }
        return sessionId;
    }

    /**
     * The timestamp is taken on the calling thread, so the session start reflects the callback
     * time rather than the time the queued task runs. Does nothing if a session already exists.
     */
    public static void a(final Activity activity) {
        final long timestamp = System.currentTimeMillis();
        final Runnable task = new Runnable() {
            public void run() {
                if (a_2.e == null) {
                    Context context = activity.getApplicationContext();
                    String activitySourceAppId = Utility.getActivityName(activity);

                    f previousSession = f.a();

                    // A session stored earlier is logged as ended first.
                    if (previousSession != null) {
                        g.a(context, activitySourceAppId, previousSession, a_2.g_3);
                    }

                    a_2.e = new f(Long.valueOf(timestamp), null);
                    h sessionInfo = h.a_2.a(activity);
                    a_2.e.a(sessionInfo);
                    g.a(context, activitySourceAppId, sessionInfo, a_2.g_3);
                }
            }
        };
        a_2.b.execute(task);
    }

    /**
     * Counts the resume and cancels any pending session-end timer before queuing, so a quick pause
     * and resume keeps the session.
     */
    public static void b(final Activity activity) {
        d.incrementAndGet();
        i();
        final long currentTime = System.currentTimeMillis();
        h_3 = currentTime;

        final Runnable task = new Runnable() {
            public void run() {
                Context context = activity.getApplicationContext();
                String activitySourceAppId = Utility.getActivityName(activity);

                if (a_2.e == null) {
                    a_2.e = new f(Long.valueOf(currentTime), null);
                    g.a(context, activitySourceAppId, (h) null, a_2.g_3);
                } else if (a_2.e.c() != null) {
                    // Example with a 60 s timeout: a gap of 70,000 ms exceeds 60,000, ends the old
                    // session and starts a new one. A gap of 5,000 ms takes only the e.e() branch,
                    // and 800 ms takes neither.
                    long suspendTime = currentTime - a_2.e.c();
                    if (suspendTime > a_2.h() * 1000) {
                        g.a(context, activitySourceAppId, a_2.e, a_2.g_3);
                        g.a(context, activitySourceAppId, (h) null, a_2.g_3);
                        a_2.e = new f(Long.valueOf(currentTime), null);
                    } else if (suspendTime > 1000) {
                        a_2.e.e();
                    }
                }
                a_2.e.a(Long.valueOf(currentTime));
                a_2.e.j();
            }
        };
        a_2.b.execute(task);
    }

    /**
     * The counter is clamped at zero so an unmatched pause cannot leave it negative and block
     * later timeouts.
     */
    private static void d(final Activity activity) {
        if (a_2.d.decrementAndGet() < 0) {
            a_2.d.set(0);
            Log.w(a_2.a, "Unexpected activity pause without a matching activity resume. Logging data may be incorrect. Make sure you call activateApp from your Application's onCreate method");
        }
        i();
        final long currentTime = System.currentTimeMillis();
        // Context and name are read now, while the activity is current, for use in the queued and
        // delayed tasks.
        final Context context = activity.getApplicationContext();
        final String activitySourceAppId = Utility.getActivityName(activity);
        final long lastResumeTime = a_2.h_3;

        final Runnable task = new Runnable() {
            public void run() {
                if (a_2.e == null) {
                    a_2.e = new f(Long.valueOf(currentTime), null);
                }

                a_2.e.a(Long.valueOf(currentTime));

                // End the session if no activity resumes before the timeout.
                if (a_2.d.get() <= 0) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            // Checked again because a resume may have arrived after scheduling.
                            // cancel(false) does not stop a task that is already running.
                            if (a_2.d.get() <= 0) {
                                g.a(context, activitySourceAppId, a_2.e, a_2.g_3);
                                f.b();
                                a_2.e = null;
                            }
                            a_2.c = null;
                        }
                    };

                    a_2.c = a_2.b.schedule(runnable, a_2.h(), TimeUnit.SECONDS);
                }

                long timeSpentInSeconds = 0L;

                if (lastResumeTime > 0L) {
                    // Integer division truncates, so 2,999 ms gives 2 s. With no recorded resume
                    // the value stays 0, and c_2.a logs nothing for 0.
                    timeSpentInSeconds = (currentTime - lastResumeTime) / 1000L;
                }

                c_2.a(context, a_2.g_3, activitySourceAppId, timeSpentInSeconds);
                a_2.e.j();
            }
        };
        a_2.b.execute(task);
    }

    /**
     * Session timeout in seconds, taken from settings already cached without a network query.
     * d_2.a() applies until settings are available.
     */
    private static int h() {
        FetchedAppSettings settings = FetchedAppSettingsManager.getAppSettingsWithoutQuery(FacebookSdk.getApplicationId());
        return settings == null ? d_2.a() : settings.getSessionTimeoutInSeconds();
    }

    /**
     * cancel(false) lets a timer that is already running finish rather than interrupting it.
     */
    private static void i() {
        if (c != null) {
            c.cancel(false);
        }
        c = null;
    }
}
