/* Stand-in for the Bukkit API (no registry serves it): only what BurlanProTowny calls. */
package org.bukkit.event.player;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** Never fired by the console host; here so the plug-in's handler compiles. */
public class PlayerDropItemEvent extends Event {
    private Player player;
    private Item itemDrop;

    public Player getPlayer() {
        return player;
    }

    public Item getItemDrop() {
        return itemDrop;
    }
}
