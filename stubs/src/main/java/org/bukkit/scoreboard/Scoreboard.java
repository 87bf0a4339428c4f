/* Stand-in for the Bukkit API (no registry serves it): only what BurlanProTowny calls. */
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;

/** Keeps its objective and the entries scored on it, so the host can show the sidebar. */
public class Scoreboard {
    private Objective objective;

    public Objective registerNewObjective(String name, String criteria, String displayName) {
        objective = new Objective(displayName);
        return objective;
    }

    public Objective getObjective() {
        return objective;
    }

    public Set<String> getEntries() {
        return objective == null ? new LinkedHashSet<>() : new LinkedHashSet<>(objective.getScores().keySet());
    }

    public void resetScores(String entry) {
        if (objective != null) {
            objective.getScores().remove(entry);
        }
    }
}
