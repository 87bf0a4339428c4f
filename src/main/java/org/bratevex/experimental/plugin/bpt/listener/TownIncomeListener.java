/*
 * Guards the income inventory screens: any view whose title starts with the gold colour code and
 * ends in " Income" has its clicks and drags cancelled, so items cannot be moved. Left or
 * shift-left clicks on an item in the top inventory are passed to the income manager. Closing such
 * a view hands the player and inventory to the manager so it can clean up. The title is the only
 * test, so any other gold-titled view ending in " Income" is treated the same way.
 */
package org.bratevex.experimental.plugin.bpt.listener;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.manager.TownIncomeManager;

public class TownIncomeListener implements Listener {
    
    private final BurlanProTowny plugin;
    private final TownIncomeManager incomeManager;
    
    public TownIncomeListener(BurlanProTowny plugin, TownIncomeManager incomeManager) {
        this.plugin = plugin;
        this.incomeManager = incomeManager;
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        
        String title = event.getView().getTitle();
        
        // Check if it's an income GUI
        if (title.startsWith(ChatColor.GOLD + "") && title.endsWith(" Income")) {
            // Cancel the event to prevent taking items
            event.setCancelled(true);
            
            // Delegate the click to the income manager
            if (event.getClickedInventory() == event.getView().getTopInventory()) {
                // Clicks in the player's own bottom inventory stay cancelled but are not
                // delegated. Right, middle and number-key clicks, and clicks on empty slots, are
                // also dropped here.
                if (event.getCurrentItem() != null && 
                    (event.getClick() == ClickType.LEFT || event.getClick() == ClickType.SHIFT_LEFT)) {
                    incomeManager.handleIncomeClick((Player) event.getWhoClicked(), event.getCurrentItem());
                }
            }
        }
    }
    
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        String title = event.getView().getTitle();
        
        // Make sure we don't allow dragging in income GUI
        if (title.startsWith(ChatColor.GOLD + "") && title.endsWith(" Income")) {
            event.setCancelled(true);
        }
    }
    
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        String title = event.getView().getTitle();
        
        // Clean up any resources when income GUI closes
        if (title.startsWith(ChatColor.GOLD + "") && title.endsWith(" Income")) {
            if (event.getPlayer() instanceof Player) {
                // Only Player closers are passed on, since the manager takes a Player.
                incomeManager.closeIncomeGUI((Player) event.getPlayer(), event.getInventory());
            }
        }
    }
}
