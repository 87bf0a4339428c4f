/* Stand-in for the Bukkit API (no registry serves it): only what BurlanProTowny calls. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();
}
