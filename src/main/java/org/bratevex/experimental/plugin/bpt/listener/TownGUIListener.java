package org.bratevex.experimental.plugin.bpt.listener;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.manager.ChatInputHandler;
import org.bratevex.experimental.plugin.bpt.model.Town;
import org.bratevex.experimental.plugin.bpt.utils.ChatUtils;

/**
 * Handles clicks in the Town Management menu, dispatching on the GUI state stored for the player.
 */
public class TownGUIListener implements Listener {
    
    private final BurlanProTowny plugin;
    
    public TownGUIListener(BurlanProTowny plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Make sure this is a town GUI
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        
        String title = event.getView().getTitle();
        // The menu is recognised only by this exact coloured title, written out in three handlers.
        // Changing one copy alone stops the others from matching.
        if (!title.equals(ChatColor.GOLD + "" + ChatColor.BOLD + "Town Management")) {
            return;
        }
        
        // Cancel the event to prevent taking items
        event.setCancelled(true);
        
        Player player = (Player) event.getWhoClicked();
        ItemStack clickedItem = event.getCurrentItem();
        
        // The click was already cancelled above, so empty slots and filler panes stay locked while
        // doing nothing.
        if (clickedItem == null || clickedItem.getType() == Material.BLACK_STAINED_GLASS_PANE) {
            return;
        }
        
        // Get the player's GUI state
        String guiState = plugin.getTownGUIManager().getPlayerGUIState(player.getUniqueId());
        
        // Handle the click based on the state and item
        switch (guiState) {
            // A state other than these four leaves the click cancelled with no action.
            case "not_in_town":
                handleNotInTownClick(player, clickedItem);
                break;
            case "member":
                handleMemberClick(player, clickedItem);
                break;
            case "officer":
                handleOfficerClick(player, clickedItem);
                break;
            case "leader":
                handleLeaderClick(player, clickedItem);
                break;
        }
    }
    
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Cancel dragging in our GUI
        if (event.getView().getTitle().equals(ChatColor.GOLD + "" + ChatColor.BOLD + "Town Management")) {
            // Drags raise their own event rather than a click, so they need a separate cancel.
            event.setCancelled(true);
        }
    }
    
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Clean up the player's GUI state when they close the inventory
        if (event.getView().getTitle().equals(ChatColor.GOLD + "" + ChatColor.BOLD + "Town Management")) {
            if (event.getPlayer() instanceof Player) {
                Player player = (Player) event.getPlayer();
                // This runs on every close, including the closeInventory() calls below that come
                // before chat prompts and other menus.
                plugin.getTownGUIManager().clearPlayerGUIState(player.getUniqueId());
            }
        }
    }
    
    private void handleNotInTownClick(Player player, ItemStack clickedItem) {
        // Items without meta have no display name to match against.
        if (clickedItem.getItemMeta() == null) {
            return;
        }
        
        String itemName = clickedItem.getItemMeta().getDisplayName();
        
        // Buttons are matched by substring of the display name. Where one label contains another,
        // the order of these checks decides which action runs.
        if (itemName.contains("Create a Town")) {
            // Close the inventory
            player.closeInventory();
            
            // Set up chat input for town creation
            plugin.getChatInputHandler().setupTownCreation(player);
        } else if (itemName.contains("Join a Town")) {
            // Close the inventory
            player.closeInventory();
            
            // Set up chat input for town joining
            plugin.getChatInputHandler().setupTownJoin(player);
        } else if (itemName.contains("Town List")) {
            // Close the inventory
            player.closeInventory();
            
            // Run the town list command
            player.performCommand("town list");
        } else if (itemName.contains("Player Info")) {
            // Close the inventory
            player.closeInventory();
            
            // Run the player info command
            player.performCommand("player");
        }
    }
    
    private void handleMemberClick(Player player, ItemStack clickedItem) {
        if (clickedItem.getItemMeta() == null) {
            return;
        }
        
        String itemName = clickedItem.getItemMeta().getDisplayName();
        Town playerTown = plugin.getTownManager().getPlayerTown(player.getName());
        
        // Town membership is checked again at click time. If the player no longer has a town, the
        // menu just closes.
        if (playerTown == null) {
            player.closeInventory();
            return;
        }
        
        if (itemName.contains("Information")) {
            // Close the inventory
            player.closeInventory();
            
            // Run the town info command
            player.performCommand("town info");
        } else if (itemName.contains("Town Map")) {
            // Close the inventory
            player.closeInventory();
            
            // Run the town map command
            player.performCommand("town map");
        } else if (itemName.contains("Town Members")) {
            // Close the inventory
            player.closeInventory();
            
            // Open the members GUI
            if (playerTown != null) {
                plugin.getTownMembersGUI().openMembersGUI(player, playerTown);
            }
        } else if (itemName.contains("Town Spawn")) {
            // Close the inventory
            player.closeInventory();
            
            // Run the town spawn command
            player.performCommand("town spawn");
        } else if (itemName.contains("Leave Town")) {
            // Close the inventory
            player.closeInventory();
            
            // Run the town leave command
            player.performCommand("town leave");
        }
    }
    
    private void handleOfficerClick(Player player, ItemStack clickedItem) {
        if (clickedItem.getItemMeta() == null) {
            return;
        }
        
        String itemName = clickedItem.getItemMeta().getDisplayName();
        Town playerTown = plugin.getTownManager().getPlayerTown(player.getName());
        
        // Verify player is an officer
        if (playerTown == null || !playerTown.getOfficers().contains(player.getName())) {
            player.closeInventory();
            return;
        }
        
        if (itemName.contains("Information")) {
            // Close the inventory
            player.closeInventory();
            
            // Run the town info command
            player.performCommand("town info");
        } else if (itemName.contains("Town Map")) {
            // Close the inventory
            player.closeInventory();
            
            // Run the town map command
            player.performCommand("town map");
        } else if (itemName.contains("Town Members")) {
            // Close the inventory
            player.closeInventory();
            
            // Open the members GUI
            if (playerTown != null) {
                plugin.getTownMembersGUI().openMembersGUI(player, playerTown);
            }
        } else if (itemName.contains("Town Income")) {
            // Close the inventory
            player.closeInventory();
            
            // Run the town income command
            player.performCommand("town income");
        } else if (itemName.contains("Town Bank")) {
            // Close the inventory
            player.closeInventory();
            
            // Use chat input to determine what action to take
            player.sendMessage(ChatUtils.info("Current balance: " + playerTown.getBalance()));
            player.sendMessage(ChatUtils.info("What would you like to do?"));
            player.sendMessage(ChatUtils.bullet("Type 'deposit' to add funds"));
            player.sendMessage(ChatUtils.bullet("Type 'withdraw' to take funds"));
            player.sendMessage(ChatUtils.bullet("Type 'cancel' to cancel"));
            
            // The reply goes to this callback. 'cancel' and any other text fall to the else
            // branch, which ends the bank prompt with an error message.
            plugin.getChatInputHandler().registerInput(player, ChatInputHandler.InputType.TOWN_DEPOSIT, response -> {
                if (response.equalsIgnoreCase("deposit")) {
                    plugin.getChatInputHandler().setupTownDeposit(player);
                } else if (response.equalsIgnoreCase("withdraw")) {
                    plugin.getChatInputHandler().setupTownWithdraw(player);
                } else {
                    player.sendMessage(ChatUtils.error("Invalid option. Bank transaction cancelled."));
                }
            });
        } else if (itemName.contains("Town Relations")) {
            // Close the inventory
            player.closeInventory();
            
            // Open the relations GUI
            if (playerTown != null) {
                plugin.getTownRelationsGUI().openRelationsGUI(player, playerTown);
            }
        } else if (itemName.contains("Town Spawn")) {
            // Close the inventory
            player.closeInventory();
            
            // Run the town spawn command
            player.performCommand("town spawn");
        } else if (itemName.contains("Leave Town")) {
            // Close the inventory
            player.closeInventory();
            
            // Run the town leave command
            player.performCommand("town leave");
        }
    }
    
    private void handleLeaderClick(Player player, ItemStack clickedItem) {
        if (clickedItem.getItemMeta() == null) {
            return;
        }
        
        String itemName = clickedItem.getItemMeta().getDisplayName();
        Town playerTown = plugin.getTownManager().getPlayerTown(player.getName());
        
        // Verify player is the leader
        if (playerTown == null || !playerTown.getLeader().equals(player.getName())) {
            player.closeInventory();
            return;
        }
        
        if (itemName.contains("Information")) {
            // Close the inventory
            player.closeInventory();
            
            // Run the town info command
            player.performCommand("town info");
        } else if (itemName.contains("Town Map")) {
            // Close the inventory
            player.closeInventory();
            
            // Run the town map command
            player.performCommand("town map");
        } else if (itemName.contains("Town Members")) {
            // Close the inventory
            player.closeInventory();
            
            // Open the members GUI
            if (playerTown != null) {
                plugin.getTownMembersGUI().openMembersGUI(player, playerTown);
            }
        } else if (itemName.contains("Town Income")) {
            // Close the inventory
            player.closeInventory();
            
            // Run the town income command
            player.performCommand("town income");
        } else if (itemName.contains("Town Bank")) {
            // Close the inventory
            player.closeInventory();
            
            // Use chat input to determine what action to take
            player.sendMessage(ChatUtils.info("Current balance: " + playerTown.getBalance()));
            player.sendMessage(ChatUtils.info("What would you like to do?"));
            player.sendMessage(ChatUtils.bullet("Type 'deposit' to add funds"));
            player.sendMessage(ChatUtils.bullet("Type 'withdraw' to take funds"));
            player.sendMessage(ChatUtils.bullet("Type 'cancel' to cancel"));
            
            plugin.getChatInputHandler().registerInput(player, ChatInputHandler.InputType.TOWN_DEPOSIT, response -> {
                if (response.equalsIgnoreCase("deposit")) {
                    plugin.getChatInputHandler().setupTownDeposit(player);
                } else if (response.equalsIgnoreCase("withdraw")) {
                    plugin.getChatInputHandler().setupTownWithdraw(player);
                } else {
                    player.sendMessage(ChatUtils.error("Invalid option. Bank transaction cancelled."));
                }
            });
        } else if (itemName.contains("Town Relations")) {
            // Close the inventory
            player.closeInventory();
            
            // Open the relations GUI
            if (playerTown != null) {
                plugin.getTownRelationsGUI().openRelationsGUI(player, playerTown);
            }
        } else if (itemName.contains("Town Spawn") && !itemName.contains("Set Town Spawn")) {
            // Close the inventory
            player.closeInventory();
            
            // Run the town spawn command
            player.performCommand("town spawn");
        } else if (itemName.contains("Set Town Spawn")) {
            // Close the inventory
            player.closeInventory();
            
            // Run the set town spawn command
            player.performCommand("town setspawn");
        } else if (itemName.contains("Toggle PvP")) {
            // Close the inventory
            player.closeInventory();
            
            // Toggle PvP
            if (plugin.getTownManager().togglePvP(playerTown, player)) {
                // The status is read after the toggle, so it reports the new setting. Data is
                // saved only when the toggle succeeds, but the menu is reopened either way.
                String newStatus = playerTown.isPvpEnabled() ? "enabled" : "disabled";
                player.sendMessage(ChatUtils.info("PvP is now " + newStatus + " in your town."));
                plugin.getTownManager().saveTownData();
            }
            
            // Refresh the GUI on the next tick, outside the click
            Bukkit.getScheduler().runTask(plugin, () -> plugin.getTownGUIManager().openTownGUI(player));
        } else if (itemName.contains("Rename Town")) {
            // Close the inventory
            player.closeInventory();
            
            // Set up chat input for town renaming
            plugin.getChatInputHandler().setupTownRename(player);
        } else if (itemName.contains("Delete Town")) {
            // Close the inventory
            player.closeInventory();
            
            player.sendMessage(ChatUtils.warning("Are you sure you want to delete your town?"));
            player.sendMessage(ChatUtils.warning("This action cannot be undone!"));
            player.sendMessage(ChatUtils.bullet("Type 'confirm' to permanently delete your town"));
            player.sendMessage(ChatUtils.bullet("Type anything else to cancel"));
            
            plugin.getChatInputHandler().registerInput(player, ChatInputHandler.InputType.TOWN_CREATE, response -> {
                // Only the word confirm, in any letter case, deletes the town. Any other reply
                // cancels.
                if (response.equalsIgnoreCase("confirm")) {
                    // Execute the town delete command as if they typed it
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // runTask puts the command on the main server thread, whichever thread
                        // delivers the reply.
                        player.performCommand("town delete");
                    });
                } else {
                    player.sendMessage(ChatUtils.info("Town deletion cancelled."));
                }
            });
        }
    }
}
