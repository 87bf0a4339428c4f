/* Stand-in for the Bukkit API (no registry serves it): only what BurlanProTowny calls. */
package org.bukkit.event;

/** Handlers run in this order. */
public enum EventPriority {
    /**
     * Bukkit also has LOWEST before LOW and MONITOR after HIGHEST; neither exists here.
     */
    LOW, NORMAL, HIGH, HIGHEST
}
