/* Stand-in for the Bukkit API (no registry serves it): only what BurlanProTowny calls. */
package org.bukkit.entity;

public interface Projectile extends Entity {
    Object getShooter();
}
