/*
 * Repeating job that reduces the power penalty of each town that has one, by an amount read from
 * the plugin config. When the config requires it, a town is healed only if at least one of its
 * members is online, which is checked by looking each member name up with Bukkit. Town data is
 * saved after every town that is healed.
 */
package org.bratevex.experimental.plugin.bpt.task;

import org.bukkit.Bukkit;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.model.Town;

public class PenaltyHealingTask implements Runnable {
    private final BurlanProTowny plugin;

    public PenaltyHealingTask(BurlanProTowny plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        // Both settings are read again on every run, so config changes take effect without
        // rescheduling. The defaults are true and 1.0.
        boolean requireOnlineMembers = plugin.getConfig().getBoolean("power.town.unclaim_penalty.healing.require_online_members", true);
        double healAmount = plugin.getConfig().getDouble("power.town.unclaim_penalty.healing.amount", 1.0);

        for (Town town : plugin.getTownManager().getAllTowns()) {
            // Skip towns without penalties
            if (!town.hasPowerPenalty()) {
                continue;
            }

            // Only heal towns with an online member when that is required
            if (requireOnlineMembers) {
                // Check if any members are online
                boolean hasOnlineMember = false;
                for (String member : town.getMembers()) {
                    // Bukkit.getPlayer returns null for a player who is not online, so the first
                    // member it finds ends the search.
                    if (Bukkit.getPlayer(member) != null) {
                        hasOnlineMember = true;
                        break;
                    }
                }
                if (!hasOnlineMember) {
                    continue;
                }
            }

            // Heal the penalty
            town.healPowerPenalty(healAmount);
            // The save runs inside the loop, so a run that heals three towns writes the data three
            // times.
            plugin.getTownManager().saveTownData();
        }
    }
}
