/* Stand-in for the Bukkit API (no registry serves it): only what BurlanProTowny calls. */
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

/** Never fired by the console host; here so the plug-in's handlers compile. */
public class InventoryDragEvent extends Event {
    private InventoryView view;

    public InventoryView getView() {
        return view;
    }
}
