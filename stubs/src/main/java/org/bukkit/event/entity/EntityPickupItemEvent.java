/* Stand-in for the Bukkit API (no registry serves it): only what BurlanProTowny calls. */
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.event.Event;

/** Never fired by the console host; here so the plug-in's handler compiles. */
public class EntityPickupItemEvent extends Event {
    private Item entity;

    public Item getItem() {
        return entity;
    }
}
