/*
 * Cancels any block break where the port manager reports the block as a port beacon, and tells the
 * breaking player why, so the beacon stays in place whatever listeners with lower priority
 * decided.
 */
package org.bratevex.experimental.plugin.bpt.listener;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.utils.ChatUtils;

public class PortProtectionListener implements Listener {
    private final BurlanProTowny plugin;

    public PortProtectionListener(BurlanProTowny plugin) {
        this.plugin = plugin;
    }

    // HIGH runs after TownProtectionListener (LOW), so its setCancelled(false) cannot undo this
    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockBreak(BlockBreakEvent event) {
        if (plugin.getPortManager().isPortBeacon(event.getBlock())) {
            // Cancelling means the block is neither removed nor dropped.
            event.setCancelled(true);
            ChatUtils.error(event.getPlayer(), "Port beacons cannot be broken!");
        }
    }
}
