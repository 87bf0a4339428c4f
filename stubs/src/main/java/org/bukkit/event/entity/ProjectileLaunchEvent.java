/* Stand-in for the Bukkit API (no registry serves it): only what BurlanProTowny calls. */
package org.bukkit.event.entity;

import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;

/** Never fired by the console host; here so the plug-in's handler compiles. */
public class ProjectileLaunchEvent extends Event {
    private Projectile entity;

    public Projectile getEntity() {
        return entity;
    }
}
