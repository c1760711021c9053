package com.facebook.appevents.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.FacebookSdk;

import java.util.UUID;

/**
 * A session: its id, start and last event time, interruptions and the application that opened it.
 * j() stores it so that a session left open when the process ended can be ended on the next start.
 */
class f {
    private final Long sessionStartTime;
    private Long sessionLastEventTime;
    private int interruptionCount;
    private final UUID sessionId;
    private h sourceInfo;

    f(Long sessionStartTime, Long sessionLastEventTime) {
        this(sessionStartTime, sessionLastEventTime, UUID.randomUUID());
    }

    private f(Long sessionStartTime, Long sessionLastEventTime, UUID sessionId) {
        this.sessionStartTime = sessionStartTime;
        this.sessionLastEventTime = sessionLastEventTime;
        this.sessionId = sessionId;
    }

    /**
     * The stored session, or null if none is stored.
     */
    static f a() {
        SharedPreferences preferences = k();
        String id = preferences.getString("sessionId", null);
        if (id == null) {
            return null;
        }
        f session = new f(preferences.getLong("sessionStartTime", 0L), preferences.getLong("sessionLastEventTime", 0L), UUID.fromString(id));
        session.interruptionCount = preferences.getInt("interruptionCount", 0);
        String sourcePackage = preferences.getString("sourcePackage", null);
        session.sourceInfo = sourcePackage == null ? null : new h(sourcePackage);
        return session;
    }

    static void b() {
        k().edit().clear().apply();
    }

    Long c() {
        return sessionLastEventTime;
    }

    Long d() {
        return sessionStartTime;
    }

    void a(Long sessionLastEventTime) {
        this.sessionLastEventTime = sessionLastEventTime;
    }

    void e() {
        interruptionCount++;
    }

    int i() {
        return interruptionCount;
    }

    UUID g() {
        return sessionId;
    }

    void a(h sourceInfo) {
        this.sourceInfo = sourceInfo;
    }

    h h() {
        return sourceInfo;
    }

    /**
     * Called after the last event time is set.
     */
    void j() {
        k().edit()
                .putLong("sessionStartTime", sessionStartTime)
                .putLong("sessionLastEventTime", sessionLastEventTime)
                .putInt("interruptionCount", interruptionCount)
                .putString("sessionId", sessionId.toString())
                .putString("sourcePackage", sourceInfo == null ? null : sourceInfo.a())
                .apply();
    }

    private static SharedPreferences k() {
        return FacebookSdk.getApplicationContext().getSharedPreferences(f.class.getName(), Context.MODE_PRIVATE);
    }
}
