// Stand-in for Play Games' leaderboards API, over the leaderboards kept in Games.scores: a submit to
// a known leaderboard, while connected, becomes its score.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

public final class Leaderboards {
    public interface SubmitScoreResult extends Result {
        void release();
    }

    public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score, String scoreTag) {
        int code = !client.isConnected() ? GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED
                : !Games.scores.containsKey(leaderboardId) ? GamesStatusCodes.STATUS_NOT_FOUND : GamesStatusCodes.STATUS_OK;
        // The last submitted score replaces the stored one and scoreTag is dropped, while Play
        // Games keeps the player's best score together with its tag.
        if (code == GamesStatusCodes.STATUS_OK) Games.scores.put(leaderboardId, score);
        final Status status = new Status(code);
        return new PendingResult<SubmitScoreResult>(new SubmitScoreResult() {
            @Override public Status getStatus() { return status; }
            @Override public void release() {}
        });
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
    }
}
