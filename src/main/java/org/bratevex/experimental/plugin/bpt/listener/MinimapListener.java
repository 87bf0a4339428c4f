package org.bratevex.experimental.plugin.bpt.listener;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.bratevex.experimental.plugin.bpt.manager.MinimapManager;

/**
 * Keeps an open minimap in step with chunk changes and teleports.
 */
public class MinimapListener implements Listener {
    private final Plugin plugin;
    private final MinimapManager minimapManager;
    
    public MinimapListener(Plugin plugin, MinimapManager minimapManager) {
        this.plugin = plugin;
        this.minimapManager = minimapManager;
    }
    
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // Only update if player has map open
        if (!minimapManager.hasMapOpen(event.getPlayer())) {
            return;
        }
        
        // Skip moves without a destination
        if (event.getTo() == null) {
            return;
        }
        
        // Chunk coordinates are compared, not block positions, so walking within one chunk never
        // triggers a redraw.
        int fromX = event.getFrom().getChunk().getX();
        int fromZ = event.getFrom().getChunk().getZ();
        int toX = event.getTo().getChunk().getX();
        int toZ = event.getTo().getChunk().getZ();
        
        // Only update if chunks are different (prevents excessive updates)
        if (fromX != toX || fromZ != toZ) {
            // Delay the update by one tick to ensure position is fully updated
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The player may have quit during the one-tick delay, so this is checked again
                // inside the task.
                if (event.getPlayer().isOnline()) {
                    minimapManager.updateMap(event.getPlayer());
                }
            }, 1L);
        }
    }
    
    @EventHandler
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        // Only update if player has map open
        if (!minimapManager.hasMapOpen(event.getPlayer())) {
            return;
        }
        
        // Multiple delayed updates to counteract teleport loading
        // This will update the map at 1, 20, 40, and 60 ticks to ensure it renders properly
        long[] delays = {1L, 20L, 40L, 60L}; 
        
        // Each delay schedules its own task, so one teleport redraws the map four times. The last
        // redraw comes at 60 ticks, about three seconds at 20 ticks per second.
        for (long delay : delays) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (event.getPlayer().isOnline()) {
                    minimapManager.updateMap(event.getPlayer());
                }
            }, delay);
        }
    }
}
