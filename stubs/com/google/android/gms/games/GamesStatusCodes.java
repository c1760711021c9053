// Stand-in for Play Games' status codes.
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
    /** A call that needs a connected client was made without one. */
    public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;
    /** The game has no leaderboard or achievement with that id. */
    public static final int STATUS_NOT_FOUND = 3;

    private GamesStatusCodes() {}
}
