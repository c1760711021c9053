// Stand-in for a loaded list of Play Games achievements.
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class AchievementBuffer {
    private final List<Achievement> achievements;

    /**
     * The buffer shares the live Achievement objects, so later unlocks show through; a Play
     * services buffer holds the data as loaded.
     */
    public AchievementBuffer(Collection<Achievement> achievements) { this.achievements = new ArrayList<>(achievements); }

    public Iterator<Achievement> iterator() { return achievements.iterator(); }

    public void release() { achievements.clear(); }
}
