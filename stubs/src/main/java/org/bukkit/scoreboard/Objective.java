/* Stand-in for the Bukkit API (no registry serves it): only what BurlanProTowny calls. */
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bukkit's Objective is an interface; this class keeps scores in an insertion-ordered map.
 */
public class Objective {
    private final String displayName;
    private DisplaySlot displaySlot;
    private final Map<String, Integer> scores = new LinkedHashMap<>();

    public Objective(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public DisplaySlot getDisplaySlot() {
        return displaySlot;
    }

    public void setDisplaySlot(DisplaySlot displaySlot) {
        this.displaySlot = displaySlot;
    }

    public Map<String, Integer> getScores() {
        return scores;
    }

    public Score getScore(String entry) {
        return new Score(this, entry);
    }
}
