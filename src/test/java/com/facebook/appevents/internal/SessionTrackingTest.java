/*
 * Tests ActivityLifecycleTracker's sessions by driving activity lifecycles under Robolectric and
 * then checking the current session GUID and the events collected in AppEventsLogger.events.
 * Before each test, freshProcess resets the tracker's static memory by reflection, so no session,
 * foreground count or pending timer carries over from another test. Time moves only through
 * advance. Durations such as 3.0 or 5.0 in the assertions come from those calls, not from wall
 * time. Each test waits with await, which drains the tracker's single-thread executor. busyQueue
 * holds that executor so a pause's task runs after a later resume.
 */
package com.facebook.appevents.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.FetchedAppSettings;
import com.facebook.internal.FetchedAppSettingsManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** com.facebook is instrumented so that the tracker's System.currentTimeMillis() is Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.facebook")
public class SessionTrackingTest {
    private static final String APP_ID = "1234";
    private Application app;

    @Before
    public void freshProcess() throws Exception {
        // restart clears the tracker's in-memory state. Tracking is then switched off so each
        // test's own startTracking call begins from a not-tracking tracker.
        restart();
        ((AtomicBoolean) field("tracking").get(null)).set(false);
        // The event list is static and outlives a test, so it is emptied here and names() sees
        // only this test's events.
        AppEventsLogger.events.clear();
        app = RuntimeEnvironment.getApplication();
        FacebookSdk.initialize(app, APP_ID);
    }

    /** The tracker's memory as a new process has it; the stored session stays. */
    private static void restart() throws Exception {
        // cancelCurrentTask is private, so it is reached by reflection. Cancelling it keeps a
        // session-ending timer left by the previous test from firing into this one.
        Method cancelTimer = ActivityLifecycleTracker.class.getDeclaredMethod("cancelCurrentTask");
        cancelTimer.setAccessible(true);
        cancelTimer.invoke(null);
        // Only memory is cleared here. sessionStoredByPreviousProcessIsEndedBeforeNewOne relies on
        // the persisted session still being found afterwards.
        field("currentSession").set(null, null);
        ((AtomicInteger) field("foregroundActivityCount").get(null)).set(0);
    }

    private static Field field(String name) throws Exception {
        Field field = ActivityLifecycleTracker.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Waits for the tracker's queued tasks, and for those due within delayMillis. */
    private static void await(long delayMillis) throws Exception {
        // The executor has one thread and runs tasks in order, so the empty task finishing means
        // every task queued before it has run.
        executor().submit(() -> { }).get();
        // The scheduled no-op completes only after tasks due earlier. With a 1-second timeout, the
        // end timer is due at 1000 ms, so await(1200) returns after it has fired.
        executor().schedule(() -> { }, delayMillis, TimeUnit.MILLISECONDS).get();
    }

    private static ScheduledExecutorService executor() throws Exception {
        return (ScheduledExecutorService) field("singleThreadExecutor").get(null);
    }

    /** Keeps the tracker's queue busy until the latch is counted down. */
    private static CountDownLatch busyQueue() throws Exception {
        CountDownLatch busy = new CountDownLatch(1);
        // The blocked task holds the only thread, so tasks submitted until countDown wait behind
        // it. An interrupt simply ends the task.
        executor().execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        return busy;
    }

    private static void settings(int timeoutSeconds, boolean automaticLogging) {
        // Tests that expect fb_aa_time_spent_on_view pass true as the second argument. A timeout
        // of 1 second lets await(1200) outlast the end timer.
        FetchedAppSettingsManager.setAppSettings(APP_ID, new FetchedAppSettings(timeoutSeconds, automaticLogging));
    }

    private static void advance(int seconds) {
        // The tracker's clock is Robolectric's, so this advance is exactly the elapsed time the
        // tracker measures.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
    }

    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (AppEventsLogger.Event event : AppEventsLogger.events) names.add(event.name);
        return names;
    }

    private static AppEventsLogger.Event last() {
        // Throws IndexOutOfBoundsException if nothing has been logged.
        return AppEventsLogger.events.get(AppEventsLogger.events.size() - 1);
    }

    @Test
    public void firstActivityOpensSessionAndLogsItsStart() throws Exception {
        settings(60, false);
        // startTracking comes before the activity is built, so this activity's callbacks reach the
        // tracker.
        ActivityLifecycleTracker.startTracking(app, APP_ID);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // The start event's _launch_source is expected to carry this calling package.
        shadowOf(controller.get()).setCallingPackage("com.example.source");
        controller.create().start().resume();
        await(0);

        assertNotNull(ActivityLifecycleTracker.getCurrentSessionGuid());
        assertEquals(List.of("fb_mobile_activate_app"), names());
        AppEventsLogger.Event start = last();
        assertEquals(APP_ID, start.applicationId);
        assertEquals("com.example.source", start.params.getString("_launch_source"));
        assertEquals("Activity", start.params.getString("_activity_name"));
    }

    @Test
    public void pauseEndsSessionAfterTimeoutUnlessResumedWithin() throws Exception {
        settings(1, true);
        ActivityLifecycleTracker.startTracking(app, APP_ID);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // These 3 seconds between setup's resume and the pause become the time-spent value of 3.0.
        advance(3);
        controller.pause();
        // The resume comes well within the 1-second timeout, so the session survives the 1200 ms
        // wait and keeps the same GUID.
        controller.resume();
        await(1200);
        UUID session = ActivityLifecycleTracker.getCurrentSessionGuid();
        assertNotNull(session);
        assertEquals(List.of("fb_mobile_activate_app", "fb_aa_time_spent_on_view"), names());
        assertEquals(3.0, last().value, 0);
        assertEquals("Activity", last().params.getString("fb_aa_time_spent_view_name"));

        // With no resume this time, the timer ends the session. Its value stays 3.0 because the
        // clock did not move after the first pause.
        controller.pause();
        await(1200);
        assertNull(ActivityLifecycleTracker.getCurrentSessionGuid());
        AppEventsLogger.Event end = last();
        assertEquals("fb_mobile_deactivate_app", end.name);
        assertEquals(session.toString(), end.params.getString("_session_id"));
        assertEquals(3.0, end.value, 0);
    }

    @Test
    public void resumeAfterShortGapCountsInterruptionAndAfterLongGapStartsNewSession() throws Exception {
        settings(60, false);
        ActivityLifecycleTracker.startTracking(app, APP_ID);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.pause();
        // A 5-second gap is below the 60-second timeout, so the resume continues the session and
        // counts one interruption.
        advance(5);
        controller.resume();
        controller.pause();
        await(0);
        UUID first = ActivityLifecycleTracker.getCurrentSessionGuid();
        // 61 seconds exceeds the 60-second timeout. The next resume therefore logs the first
        // session's end and opens a new session. The end carries _interruptions 1 and value 5.0,
        // the 5 seconds from the first resume to the last pause.
        advance(61);
        controller.resume();
        await(0);

        assertNotEquals(first, ActivityLifecycleTracker.getCurrentSessionGuid());
        assertEquals(List.of("fb_mobile_activate_app", "fb_mobile_deactivate_app", "fb_mobile_activate_app"), names());
        AppEventsLogger.Event end = AppEventsLogger.events.get(1);
        assertEquals(first.toString(), end.params.getString("_session_id"));
        assertEquals(1, end.params.getInt("_interruptions"));
        assertEquals(5.0, end.value, 0);
    }

    @Test
    public void timeSpentOnActivityPausedAsNextResumesIsLogged() throws Exception {
        settings(60, true);
        ActivityLifecycleTracker.startTracking(app, APP_ID);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        advance(4);
        // The queue is busy, so the pause's task runs after the next activity's resume.
        CountDownLatch busy = busyQueue();
        first.pause();
        // This second activity resumes while the first one's pause task is still queued. The 4
        // seconds are still credited to the first activity's time-spent event.
        Robolectric.buildActivity(Activity.class).setup();
        busy.countDown();
        await(0);

        assertEquals(List.of("fb_mobile_activate_app", "fb_aa_time_spent_on_view"), names());
        assertEquals(4.0, last().value, 0);
    }

    @Test
    public void sessionStoredByPreviousProcessIsEndedBeforeNewOne() throws Exception {
        settings(60, false);
        ActivityLifecycleTracker.startTracking(app, APP_ID);
        // The pause leaves a session stored, since the 60-second timeout never elapses here.
        Robolectric.buildActivity(Activity.class).setup().pause();
        await(0);
        UUID previous = ActivityLifecycleTracker.getCurrentSessionGuid();
        // After restart, the next resume finds the stored session, logs its end as event 1 and
        // starts a new session with a different GUID.
        restart();

        Robolectric.buildActivity(Activity.class).setup();
        await(0);
        assertEquals(List.of("fb_mobile_activate_app", "fb_mobile_deactivate_app", "fb_mobile_activate_app"), names());
        assertEquals(previous.toString(), AppEventsLogger.events.get(1).params.getString("_session_id"));
        assertNotEquals(previous, ActivityLifecycleTracker.getCurrentSessionGuid());
    }

    @Test
    public void unmatchedPauseOfActivityResumedBeforeRegistrationDoesNotEndLaterSession() throws Exception {
        settings(1, false);
        // This activity is resumed before startTracking, so its later pause has no counted resume
        // to match.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        ActivityLifecycleTracker.startTracking(app, APP_ID);
        // The queue is busy, so the pause's task runs after the resume has been counted.
        CountDownLatch busy = busyQueue();
        controller.pause();
        // This resume is counted before the queued pause task runs. The 1-second timer must
        // therefore not end the session, and no deactivate event is expected.
        controller.resume();
        busy.countDown();
        await(1200);

        assertNotNull(ActivityLifecycleTracker.getCurrentSessionGuid());
        assertFalse(names().contains("fb_mobile_deactivate_app"));
    }
}
