// Stand-in for Play Games' achievements API, over the achievements kept in Games.achievements.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

public final class Achievements {
    public interface LoadAchievementsResult extends Result {
        AchievementBuffer getAchievements();
        void release();
    }

    public void unlock(GoogleApiClient client, String id) {
        Achievement achievement = Games.achievements.get(id);
        if (client.isConnected() && achievement != null) achievement.unlocked = true;
    }

    /** Steps only go up, to the total at most, which unlocks the achievement. */
    public void setSteps(GoogleApiClient client, String id, int numSteps) {
        Achievement achievement = Games.achievements.get(id);
        if (client.isConnected() && achievement != null && achievement.getType() == Achievement.TYPE_INCREMENTAL) {
            achievement.currentSteps = Math.max(achievement.currentSteps, Math.min(numSteps, achievement.getTotalSteps()));
            if (achievement.currentSteps == achievement.getTotalSteps()) achievement.unlocked = true;
        }
    }

    /**
     * forceReload is ignored and each load reads Games.achievements as it is now, while Play
     * services uses it to choose between cached and server data.
     */
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        final Status status = new Status(client.isConnected() ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED);
        final AchievementBuffer buffer = new AchievementBuffer(Games.achievements.values());
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
            @Override public Status getStatus() { return status; }
            @Override public AchievementBuffer getAchievements() { return buffer; }
            @Override public void release() { buffer.release(); }
        });
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
    }
}
