package com.facebook.appevents.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.FacebookSdk;

import java.util.UUID;

/**
 * A session: its id, start and last event time, interruptions and the application that opened it.
 * writeSessionToDisk() stores it so that a session left open when the process ended can be ended on
 * the next start.
 */
class SessionInfo {
    private final Long sessionStartTime;
    /**
     * Null until an event time is set. writeSessionToDisk unboxes it, so it must be set before
     * writing.
     */
    private Long sessionLastEventTime;
    private int interruptionCount;
    private final UUID sessionId;
    private SourceApplicationInfo sourceInfo;

    SessionInfo(Long sessionStartTime, Long sessionLastEventTime) {
        // Every new session gets a fresh random id.
        this(sessionStartTime, sessionLastEventTime, UUID.randomUUID());
    }

    /**
     * Used when restoring, to keep the stored id.
     */
    private SessionInfo(Long sessionStartTime, Long sessionLastEventTime, UUID sessionId) {
        this.sessionStartTime = sessionStartTime;
        this.sessionLastEventTime = sessionLastEventTime;
        this.sessionId = sessionId;
    }

    /**
     * The stored session, or null if none is stored.
     */
    static SessionInfo getStoredSessionInfo() {
        SharedPreferences preferences = getPreferences();
        String id = preferences.getString("sessionId", null);
        // The id marks a stored session. Without it, none of the other keys are read.
        if (id == null) {
            return null;
        }
        // Missing times read back as 0, and the session length is then computed from those values.
        SessionInfo session = new SessionInfo(preferences.getLong("sessionStartTime", 0L), preferences.getLong("sessionLastEventTime", 0L), UUID.fromString(id));
        session.interruptionCount = preferences.getInt("interruptionCount", 0);
        String sourcePackage = preferences.getString("sourcePackage", null);
        // Writing a null package removes the key, so an unknown source reads back as null here.
        session.sourceInfo = sourcePackage == null ? null : new SourceApplicationInfo(sourcePackage);
        return session;
    }

    static void clearSavedSessionFromDisk() {
        // This clears every key in the preferences file, not only the session keys.
        getPreferences().edit().clear().apply();
    }

    Long getSessionLastEventTime() {
        return sessionLastEventTime;
    }

    Long getSessionStartTime() {
        return sessionStartTime;
    }

    void setSessionLastEventTime(Long sessionLastEventTime) {
        this.sessionLastEventTime = sessionLastEventTime;
    }

    void incrementInterruptionCount() {
        interruptionCount++;
    }

    int getInterruptionCount() {
        return interruptionCount;
    }

    UUID getSessionId() {
        return sessionId;
    }

    void setSourceApplicationInfo(SourceApplicationInfo sourceInfo) {
        this.sourceInfo = sourceInfo;
    }

    SourceApplicationInfo getSourceApplicationInfo() {
        return sourceInfo;
    }

    /**
     * Called after the last event time is set.
     */
    void writeSessionToDisk() {
        // apply() updates the in-memory preferences at once and writes to the file in the
        // background.
        getPreferences().edit()
                .putLong("sessionStartTime", sessionStartTime)
                .putLong("sessionLastEventTime", sessionLastEventTime)
                .putInt("interruptionCount", interruptionCount)
                .putString("sessionId", sessionId.toString())
                .putString("sourcePackage", sourceInfo == null ? null : sourceInfo.getCallingApplicationPackage())
                .apply();
    }

    /**
     * The file stored sessions are kept in. Its name must not change, or a stored session is no longer found.
     */
    private static SharedPreferences getPreferences() {
        return FacebookSdk.getApplicationContext().getSharedPreferences("com.facebook.appevents.a.f", Context.MODE_PRIVATE);
    }
}
