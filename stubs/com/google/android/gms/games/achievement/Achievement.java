// Stand-in for a Play Games achievement: standard (unlocked at once) or incremental (unlocked when
// its steps reach the total); unlock and setSteps change it.
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    private final String achievementId;
    private final int type;
    private final int totalSteps;
    public volatile int currentSteps;
    public volatile boolean unlocked;

    public Achievement(String achievementId, int type, int totalSteps) {
        this.achievementId = achievementId;
        this.type = type;
        this.totalSteps = totalSteps;
    }

    public String getAchievementId() { return achievementId; }

    public int getType() { return type; }

    public int getTotalSteps() { return totalSteps; }
}
