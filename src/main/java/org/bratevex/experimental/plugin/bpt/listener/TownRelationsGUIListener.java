/*
 * Drives the two chest menus for town diplomacy: it recognises them by their inventory title,
 * cancels every click and drag inside them, and turns button or town-item clicks into actions. A
 * town item is resolved back to a Town by stripping the four-character color prefix from its
 * display name, so any item in either menu meant to select a town must carry one of the listed
 * prefixes followed by the exact town name. Most actions close the menu and register a chat-input
 * callback with the plugin's input handler. The callback later checks the typed answer, changes
 * one or both towns' relations or requests, saves all town data and tells the other town's leader
 * if they are online.
 */
package org.bratevex.experimental.plugin.bpt.listener;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.manager.ChatInputHandler;
import org.bratevex.experimental.plugin.bpt.model.Town;
import org.bratevex.experimental.plugin.bpt.utils.ChatUtils;

/**
 * Listener for Town Relations GUI interactions
 */
public class TownRelationsGUIListener implements Listener {

    /**
     * Source of the town manager, both GUI managers and the chat input handler; each is fetched
     * from it at the moment it is needed.
     */
    private final BurlanProTowny plugin;
    /**
     * Used both to create the All Towns inventory and to recognise it in the click and drag
     * handlers, while the Town Relations title is a literal repeated in both handlers.
     */
    private static final String ALL_TOWNS_GUI_TITLE = "§6§lAll Towns";

    public TownRelationsGUIListener(BurlanProTowny plugin) {
        this.plugin = plugin;
    }

    /**
     * Order matters here: title filter, cancel, item check, back buttons, then the membership and
     * permission checks, the named buttons, and finally the town-selection fallback.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Non-player clickers return before the title check, so this handler never cancels their
        // clicks.
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        // Check if this is the relations GUI or all towns GUI
        String title = event.getView().getTitle();
        // The title must match exactly, color codes included; any other inventory passes through
        // untouched.
        if (!title.equals("§6§lTown Relations") && !title.equals(ALL_TOWNS_GUI_TITLE)) {
            return;
        }

        // Cancel the event to prevent taking items from the GUI
        event.setCancelled(true);

        Player player = (Player) event.getWhoClicked();
        // May be null for an empty slot, and an item without meta is also ignored below.
        ItemStack clickedItem = event.getCurrentItem();

        // Check if the clicked item is valid
        if (clickedItem == null || clickedItem.getItemMeta() == null) {
            return;
        }

        // The display name is the only dispatch key. Filler panes are named " ", which matches no
        // button and no color prefix, so clicking them does nothing.
        String displayName = clickedItem.getItemMeta().getDisplayName();

        // Handle back button
        if (displayName.equals("§c§lBack to Town Menu")) {
            // Both back buttons are handled before the town and permission checks, so any player
            // can navigate back.
            player.closeInventory();
            plugin.getTownGUIManager().openTownGUI(player);
            return;
        }

        // Handle back to relations button in all towns GUI
        if (displayName.equals("§c§lBack to Relations")) {
            // This name starts with §c§l like an enemy town item, so it has to be matched by
            // equality here, before the prefix-based town selection.
            player.closeInventory();
            Town playerTown = plugin.getTownManager().getPlayerTown(player.getName());
            // If the player has left their town meanwhile, the menu just closes without reopening
            // anything.
            if (playerTown != null) {
                plugin.getTownRelationsGUI().openRelationsGUI(player, playerTown);
            }
            return;
        }

        // Get player's town
        Town playerTown = plugin.getTownManager().getPlayerTown(player.getName());
        // A player with no town gets the menu closed and an error; everything below relies on
        // playerTown being non-null.
        if (playerTown == null) {
            player.closeInventory();
            player.sendMessage(ChatUtils.error("You are not in a town."));
            return;
        }

        // Check if player is leader or officer
        boolean hasPermission = playerTown.getLeader().equals(player.getName()) ||
                                playerTown.getOfficers().contains(player.getName());

        // Only the leader or an officer, matched by player name, may act. The menu stays open on
        // denial.
        if (!hasPermission) {
            player.sendMessage(ChatUtils.error("You don't have permission to manage town relations."));
            return;
        }

        // Handle "View All Towns" button
        if (displayName.equals("§f§lView All Towns")) {
            // This and the next two button names also begin with town-item prefixes, so they must
            // stay ahead of the selection branch.
            player.closeInventory();
            openAllTownsGUI(player, playerTown);
            return;
        }

        // Handle "Request Alliance" button
        if (displayName.equals("§2§lRequest Alliance")) {
            player.closeInventory();
            // The whole alliance-request dialogue is delegated to the chat input handler.
            plugin.getChatInputHandler().setupTownRelation(player);
            return;
        }

        // Handle "Declare Enemy" button
        if (displayName.equals("§c§lDeclare Enemy")) {
            player.closeInventory();
            player.sendMessage(ChatUtils.info("Enter the name of the town you want to declare as enemy:"));
            player.sendMessage(ChatUtils.bullet("Type 'cancel' to cancel"));

            // The callback runs later with the typed text. It uses the playerTown captured at
            // click time and checks, in order, for cancel, an unknown town and the player's own
            // town before changing anything.
            plugin.getChatInputHandler().registerInput(player, ChatInputHandler.InputType.TOWN_RELATION_TOWN, (townName) -> {
                if (townName.equalsIgnoreCase("cancel")) {
                    player.sendMessage(ChatUtils.info("Action cancelled."));
                    return;
                }

                // Exact lookup through getTown, unlike the case-insensitive scan used for item
                // clicks.
                Town targetTown = plugin.getTownManager().getTown(townName);
                if (targetTown == null) {
                    player.sendMessage(ChatUtils.error("Town not found."));
                    return;
                }

                if (targetTown.getName().equalsIgnoreCase(playerTown.getName())) {
                    player.sendMessage(ChatUtils.error("You cannot set relations with your own town."));
                    return;
                }

                // Set the relation to enemy
                playerTown.setRelation(targetTown.getName(), Town.TownRelation.ENEMY);
                // Only this town's view of the target becomes ENEMY; the target town's relation
                // toward the player's town is left unchanged. Saving writes all town data.
                plugin.getTownManager().saveTownData();

                player.sendMessage(ChatUtils.info("You have declared " + targetTown.getName() + " as an enemy."));

                // Notify leader of target town if online
                Player targetLeader = Bukkit.getPlayer(targetTown.getLeader());
                // Bukkit.getPlayer returns null for an offline player, so an absent leader is
                // simply not told.
                if (targetLeader != null && targetLeader.isOnline()) {
                    targetLeader.sendMessage(ChatUtils.warning(playerTown.getName() + " has declared your town as an enemy!"));
                }
            });

            return;
        }

        // Handle town selection for relations (works in both main GUI and All Towns GUI)
        if (displayName.startsWith("§2§l") || displayName.startsWith("§e§l") ||
            displayName.startsWith("§c§l") || displayName.startsWith("§b§l") ||
            displayName.startsWith("§f§l")) {

            // Extract town name from display name (remove color codes)
            if (displayName.length() > 4) {
                // Every accepted prefix is four characters (two § pairs). For example,
                // "§e§lRiverton" yields "Riverton". The length guard skips a bare prefix, which
                // would leave an empty name.
                String townName = displayName.substring(4); // Remove the first 4 characters (color code)
                Town targetTown = null;

                // Case-insensitive linear scan over all towns; the first match wins.
                for (Town town : plugin.getTownManager().getAllTowns()) {
                    if (town.getName().equalsIgnoreCase(townName)) {
                        targetTown = town;
                        break;
                    }
                }

                if (targetTown == null) {
                    player.sendMessage(ChatUtils.error("Town not found."));
                    return;
                }

                // The player's own town is rejected by name, ignoring case.
                if (targetTown.getName().equalsIgnoreCase(playerTown.getName())) {
                    player.sendMessage(ChatUtils.info("You cannot set relations with your own town."));
                    return;
                }

                // Handle pending request
                if (displayName.startsWith("§b§l") && playerTown.hasRelationRequest(targetTown.getName())) {
                    // Only §b§l items check for a pending request, and only for a request held by
                    // playerTown from the target. Any other item, or a §b§l item with no request,
                    // falls through to the relation prompt.
                    handlePendingRequest(player, playerTown, targetTown);
                    return;
                }

                // Show relation options
                showRelationOptions(player, playerTown, targetTown);
            }
        }
    }

    /**
     * Open the all towns GUI
     * @param player The player
     * @param playerTown The player's town
     */
    private void openAllTownsGUI(Player player, Town playerTown) {
        // Rows are towns/9 + 2 (one for the header, one for back), capped at six. For example, 10
        // towns give 3 rows (27 slots), 40 give 6 (54), and 60 give 8, capped to 54. The list
        // includes the player's own town, so it is counted even though it is never shown.
        List<Town> allTowns = plugin.getTownManager().getAllTowns();
        int size = Math.min(54, (allTowns.size() / 9 + 2) * 9); // extra rows for header and back button

        // Ensure size is at least 27 (3 rows)
        size = Math.max(27, size);

        // No holder is set; the title is the only thing the listener uses to recognise this menu.
        Inventory inventory = Bukkit.createInventory(null, size, ALL_TOWNS_GUI_TITLE);

        // Add a decorative header
        ItemStack headerItem = createGuiItem(
            Material.COMPASS,
            "§6§lAll Towns",
            "§7Click on a town to set relations"
        );
        // Slot 4 is the middle of the top row. Its name starts with §6§l, which no click branch
        // handles, so clicking it does nothing.
        inventory.setItem(4, headerItem);

        // Add town items
        int slot = 9; // Start at second row

        for (Town town : allTowns) {
            if (town.getName().equalsIgnoreCase(playerTown.getName())) {
                continue; // Skip player's own town
            }

            Town.TownRelation relation = playerTown.getRelation(town.getName());
            Material material;
            String colorCode;
            String relationText;

            // None of these colors is §b§l, so clicking a town here always leads to
            // showRelationOptions, never to the pending-request prompt.
            switch (relation) {
                case ALLY:
                    material = Material.EMERALD_BLOCK;
                    colorCode = "§2§l";
                    relationText = "§2Ally";
                    break;
                case ENEMY:
                    material = Material.REDSTONE_BLOCK;
                    colorCode = "§c§l";
                    relationText = "§cEnemy";
                    break;
                case NEUTRAL:
                default:
                    material = Material.GOLD_BLOCK;
                    colorCode = "§f§l";
                    relationText = "§fNeutral";
                    break;
            }

            ItemStack townItem = createGuiItem(
                material,
                colorCode + town.getName(),
                "§7Status: " + relationText,
                "§7Leader: §f" + town.getLeader(),
                "§7Click to change relation"
            );

            // Once the rows above the bottom row are full, the remaining towns are skipped, but
            // the loop still runs to the end.
            if (slot < size - 9) { // Leave the last row for the back button
                inventory.setItem(slot++, townItem);
            }
        }

        // Add back button
        ItemStack backButton = createGuiItem(
            Material.ARROW,
            "§c§lBack to Relations",
            "§7Return to the relations menu"
        );
        // size-9 is the first slot of the bottom row and +4 its middle: slot 22 for 27 slots, slot
        // 49 for 54.
        inventory.setItem(size - 5, backButton); // Center of the bottom row

        // Fill empty slots with black stained glass panes
        fillEmptySlots(inventory);

        player.openInventory(inventory);
    }

    /**
     * Handle a pending relation request
     * @param player The player
     * @param playerTown The player's town
     * @param requestingTown The town that sent the request
     */
    private void handlePendingRequest(Player player, Town playerTown, Town requestingTown) {
        // Accept sets both towns to ALLY and clears the request. Decline only clears it. Any other
        // reply, typos included, leaves the request in place for later.
        player.closeInventory();

        player.sendMessage(ChatUtils.info("How do you want to respond to " + requestingTown.getName() + "'s alliance request?"));
        player.sendMessage(ChatUtils.bullet("Type 'accept' to become allies"));
        player.sendMessage(ChatUtils.bullet("Type 'decline' to decline the request"));
        player.sendMessage(ChatUtils.bullet("Type 'cancel' to decide later"));

        plugin.getChatInputHandler().registerInput(player, ChatInputHandler.InputType.TOWN_RELATION_TYPE, (response) -> {
            if (response.equalsIgnoreCase("accept")) {
                // Accept the request and set both towns as allies
                playerTown.setRelation(requestingTown.getName(), Town.TownRelation.ALLY);
                // Both directions are set, unlike enemy and neutral, which change only the acting
                // town's side.
                requestingTown.setRelation(playerTown.getName(), Town.TownRelation.ALLY);
                // The request is removed from playerTown, where the click branch looked for it, so
                // the request is not offered again.
                playerTown.removeRelationRequest(requestingTown.getName());
                plugin.getTownManager().saveTownData();

                player.sendMessage(ChatUtils.info("You are now allies with " + requestingTown.getName() + "."));

                // Notify the requesting town's leader if online
                Player requestingLeader = Bukkit.getPlayer(requestingTown.getLeader());
                if (requestingLeader != null && requestingLeader.isOnline()) {
                    requestingLeader.sendMessage(ChatUtils.info(playerTown.getName() + " has accepted your alliance request!"));
                }
            } else if (response.equalsIgnoreCase("decline")) {
                // Decline the request
                playerTown.removeRelationRequest(requestingTown.getName());
                plugin.getTownManager().saveTownData();

                player.sendMessage(ChatUtils.info("You have declined the alliance request from " + requestingTown.getName() + "."));

                // Notify the requesting town's leader if online
                Player requestingLeader = Bukkit.getPlayer(requestingTown.getLeader());
                if (requestingLeader != null && requestingLeader.isOnline()) {
                    requestingLeader.sendMessage(ChatUtils.warning(playerTown.getName() + " has declined your alliance request."));
                }
            } else {
                // Any text other than accept or decline lands here, not just "cancel".
                player.sendMessage(ChatUtils.info("You've chosen to decide later."));
            }
        });
    }

    /**
     * Show relation options for a town
     * @param player The player
     * @param playerTown The player's town
     * @param targetTown The target town
     */
    private void showRelationOptions(Player player, Town playerTown, Town targetTown) {
        player.closeInventory();

        // This relation is read once when the prompt opens. The callback's "already" checks
        // compare against this snapshot, not against the value when the answer arrives.
        Town.TownRelation currentRelation = playerTown.getRelation(targetTown.getName());
        player.sendMessage(ChatUtils.info("Current relation with " + targetTown.getName() + ": " + formatRelation(currentRelation)));
        player.sendMessage(ChatUtils.info("What relation do you want to set?"));

        // The listed options omit the current relation, but typing it anyway is still caught
        // inside the callback.
        if (currentRelation != Town.TownRelation.ALLY) {
            player.sendMessage(ChatUtils.bullet("Type 'ally' to request an alliance"));
        }
        if (currentRelation != Town.TownRelation.NEUTRAL) {
            player.sendMessage(ChatUtils.bullet("Type 'neutral' to set neutral relation"));
        }
        if (currentRelation != Town.TownRelation.ENEMY) {
            player.sendMessage(ChatUtils.bullet("Type 'enemy' to declare as enemy"));
        }
        player.sendMessage(ChatUtils.bullet("Type 'cancel' to cancel"));

        plugin.getChatInputHandler().registerInput(player, ChatInputHandler.InputType.TOWN_RELATION_TYPE, (response) -> {
            if (response.equalsIgnoreCase("ally")) {
                if (currentRelation == Town.TownRelation.ALLY) {
                    player.sendMessage(ChatUtils.error("You are already allies with this town."));
                    return;
                }

                // Add a request for the target town to accept
                long expiryTime = System.currentTimeMillis() + (24 * 60 * 60 * 1000); // 24 hours
                // 24*60*60*1000 is 86,400,000 ms, which fits in an int before it is added to the
                // current time. The request is stored on the target town under this town's name,
                // which is the key hasRelationRequest uses when the target responds. No relation
                // changes until the request is accepted.
                targetTown.addRelationRequest(playerTown.getName(), expiryTime);
                plugin.getTownManager().saveTownData();

                player.sendMessage(ChatUtils.info("Alliance request sent to " + targetTown.getName() + "."));

                // Notify the target town's leader if online
                Player targetLeader = Bukkit.getPlayer(targetTown.getLeader());
                if (targetLeader != null && targetLeader.isOnline()) {
                    targetLeader.sendMessage(ChatUtils.info(playerTown.getName() + " has requested an alliance with your town."));
                    targetLeader.sendMessage(ChatUtils.info("Open your town relations GUI to respond."));
                }
            } else if (response.equalsIgnoreCase("neutral")) {
                if (currentRelation == Town.TownRelation.NEUTRAL) {
                    player.sendMessage(ChatUtils.error("You already have neutral relations with this town."));
                    return;
                }

                // Only this town's side becomes NEUTRAL; the target's relation toward this town is
                // unchanged.
                playerTown.setRelation(targetTown.getName(), Town.TownRelation.NEUTRAL);
                plugin.getTownManager().saveTownData();

                player.sendMessage(ChatUtils.info("You now have neutral relations with " + targetTown.getName() + "."));

                // Notify the target town's leader if online
                Player targetLeader = Bukkit.getPlayer(targetTown.getLeader());
                if (targetLeader != null && targetLeader.isOnline()) {
                    targetLeader.sendMessage(ChatUtils.info(playerTown.getName() + " has set neutral relations with your town."));
                }
            } else if (response.equalsIgnoreCase("enemy")) {
                if (currentRelation == Town.TownRelation.ENEMY) {
                    player.sendMessage(ChatUtils.error("You are already enemies with this town."));
                    return;
                }

                playerTown.setRelation(targetTown.getName(), Town.TownRelation.ENEMY);
                plugin.getTownManager().saveTownData();

                player.sendMessage(ChatUtils.info("You have declared " + targetTown.getName() + " as an enemy."));

                // Notify the target town's leader if online
                Player targetLeader = Bukkit.getPlayer(targetTown.getLeader());
                if (targetLeader != null && targetLeader.isOnline()) {
                    targetLeader.sendMessage(ChatUtils.warning(playerTown.getName() + " has declared your town as an enemy!"));
                }
            } else {
                // Any unrecognised reply, not only "cancel", ends the dialogue without changes.
                player.sendMessage(ChatUtils.info("Action cancelled."));
            }
        });
    }

    /**
     * Format a relation for display
     * @param relation The relation
     * @return The formatted relation
     */
    private String formatRelation(Town.TownRelation relation) {
        // Neutral is shown in §e here, while the All Towns list colors neutral towns §f.
        switch (relation) {
            case ALLY:
                return "§2Ally";
            case ENEMY:
                return "§cEnemy";
            case NEUTRAL:
            default:
                return "§eNeutral";
        }
    }

    /**
     * Create a GUI item
     * @param material The material
     * @param name The name
     * @param lore The lore
     * @return The item
     */
    private ItemStack createGuiItem(Material material, String name, String... lore) {
        // The name and lore are applied only if the item has meta. Lore is set only when at least
        // one line is given.
        ItemStack item = new ItemStack(material, 1);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(name);

            if (lore.length > 0) {
                List<String> loreList = new ArrayList<>();
                for (String line : lore) {
                    loreList.add(line);
                }
                meta.setLore(loreList);
            }

            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Fill empty slots with black stained glass panes
     * @param inventory The inventory
     */
    private void fillEmptySlots(Inventory inventory) {
        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE, 1);
        ItemMeta meta = filler.getItemMeta();

        if (meta != null) {
            // A single space as the name keeps the pane unlabeled and matches no click branch.
            meta.setDisplayName(" ");
            filler.setItemMeta(meta);
        }

        // Only null slots are filled, so existing items are never overwritten.
        for (int i = 0; i < inventory.getSize(); i++) {
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, filler);
            }
        }
    }

    /**
     * Uses the same two titles as the click handler, but has no Player check, so every drag in
     * these menus is cancelled.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        String title = event.getView().getTitle();
        if (title.equals("§6§lTown Relations") || title.equals(ALL_TOWNS_GUI_TITLE)) {
            event.setCancelled(true);
        }
    }
}
