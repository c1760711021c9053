// Stand-in for Play Games: the account and the game's data live here (the signed-in player, the
// leaderboards with their last submitted scores, the achievements); only a test's own call seeds
// them, and the calls below read and change them.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Games {
    /** The player signed in to the games account; null until one signs in. */
    public static Player player;
    /** Why connecting fails while no player is signed in: by default the sign-in screen is needed. */
    public static ConnectionResult signInError = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, new Intent("com.google.android.gms.games.SIGN_IN"));
    /** The game's leaderboards, by id, each with its last submitted score. */
    public static final Map<String, Long> scores = new ConcurrentHashMap<>();
    /** The game's achievements, by id. */
    public static final Map<String, Achievement> achievements = new ConcurrentHashMap<>();

    public static final Api API = new Api();
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final Players Players = new Players();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Achievements Achievements = new Achievements();

    private Games() {}

    /**
     * Play services signs out asynchronously and returns a PendingResult; this stub clears the
     * player at once.
     */
    public static void signOut(GoogleApiClient client) {
        player = null;
    }
}
