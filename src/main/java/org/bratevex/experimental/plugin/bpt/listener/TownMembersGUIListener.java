/*
 * Handles clicks and drags in three chest menus for managing a town's members, recognised by their
 * title prefix, and cancels them so no items can be moved. Each click is routed by the clicked
 * item's display name to one of three handlers: the member list, the options menu for one member,
 * or a paged player picker whose title carries both the action and the page. Promotions and
 * demotions change the Town object directly. Invites, kicks and leadership transfers first prompt
 * in chat through the ChatInputHandler and then run a "town" command as the clicking player.
 * Routing depends on exact color-coded titles and item names, so the code that builds these menus
 * must use the same strings.
 */
package org.bratevex.experimental.plugin.bpt.listener;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.manager.ChatInputHandler;
import org.bratevex.experimental.plugin.bpt.model.Town;
import org.bratevex.experimental.plugin.bpt.utils.ChatUtils;

public class TownMembersGUIListener implements Listener {
    /**
     * Gives access to the town manager, the GUI builders and the chat input handler used by every
     * handler below.
     */
    private final BurlanProTowny plugin;

    public TownMembersGUIListener(BurlanProTowny plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players can hold a town, so clicks from any other entity are ignored before the
        // title is read.
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        String title = event.getView().getTitle();

        // Handle different types of GUIs
        boolean isMembersGUI = title.startsWith("§6§lTown Members");
        // The title belongs to the whole view, so a click in the player's own inventory slots
        // below the menu is matched and cancelled too.
        boolean isOptionsGUI = title.startsWith("§6§lMember Options");
        boolean isSelectionGUI = title.startsWith("§6§lSelect Player");

        if (isMembersGUI || isOptionsGUI || isSelectionGUI) {
            // Cancelling comes before the item checks, so clicks on empty slots or items without
            // meta are also blocked.
            event.setCancelled(true); // Prevent taking items

            Player player = (Player) event.getWhoClicked();
            ItemStack clickedItem = event.getCurrentItem();

            if (clickedItem == null || clickedItem.getItemMeta() == null) {
                return;
            }

            String displayName = clickedItem.getItemMeta().getDisplayName();
            // Town membership is looked up by player name, not UUID, and the same name is compared
            // against the leader and officers below.
            Town playerTown = plugin.getTownManager().getPlayerTown(player.getName());

            if (playerTown == null) {
                player.closeInventory();
                player.sendMessage(ChatUtils.error("You are not in a town."));
                return;
            }

            if (isMembersGUI) {
                handleMembersGUIClick(player, clickedItem, displayName, playerTown);
            } else if (isOptionsGUI) {
                handleMemberOptionsClick(player, clickedItem, displayName, title, playerTown);
            } else if (isSelectionGUI) {
                handlePlayerSelectionClick(player, clickedItem, displayName, title, playerTown);
            }
        }
    }

    /**
     * The order of checks matters: the buttons are matched by exact name first, because "Next
     * Page" and "Invite Player" also contain the green "§a§l" code that the member-head branch at
     * the end looks for.
     */
    private void handleMembersGUIClick(Player player, ItemStack clickedItem, String displayName, Town town) {
        // Handle back button
        if (displayName.equals("§c§lBack to Town Menu")) {
            player.closeInventory();
            plugin.getTownGUIManager().openTownGUI(player);
            return;
        }

        // Handle page navigation
        if (displayName.equals("§c§lPrevious Page")) {
            // Get current page and go back one page
            UUID playerUUID = player.getUniqueId();
            // The page stored for this player is the one last opened. The new page number is
            // passed on without a bounds check here, so page 0 becomes -1.
            int currentPage = plugin.getTownMembersGUI().getPlayerPage(playerUUID);
            player.closeInventory();
            plugin.getTownMembersGUI().openMembersGUI(player, town, currentPage - 1);
            return;
        }

        if (displayName.equals("§a§lNext Page")) {
            // Get current page and go forward one page
            UUID playerUUID = player.getUniqueId();
            int currentPage = plugin.getTownMembersGUI().getPlayerPage(playerUUID);
            player.closeInventory();
            plugin.getTownMembersGUI().openMembersGUI(player, town, currentPage + 1);
            return;
        }

        // Handle invite button
        if (displayName.equals("§a§lInvite Player")) {
            // Inviting is allowed for the leader or any officer, while promoting and demoting
            // below are for the leader only.
            if (town.getLeader().equals(player.getName()) || town.getOfficers().contains(player.getName())) {
                player.closeInventory();
                invitePlayerToTown(player, town);
            } else {
                player.sendMessage(ChatUtils.error("You do not have permission to invite players."));
            }
            return;
        }

        // Handle promotion button
        if (displayName.equals("§e§lPromote Member")) {
            if (town.getLeader().equals(player.getName())) {
                player.closeInventory();
                plugin.getTownMembersGUI().openPlayerSelectionGUI(player, town, "Promote");
            } else {
                player.sendMessage(ChatUtils.error("Only the town leader can promote members."));
            }
            return;
        }

        // Handle demotion button
        if (displayName.equals("§7§lDemote Officer")) {
            if (town.getLeader().equals(player.getName())) {
                player.closeInventory();
                plugin.getTownMembersGUI().openPlayerSelectionGUI(player, town, "Demote");
            } else {
                player.sendMessage(ChatUtils.error("Only the town leader can demote officers."));
            }
            return;
        }

        // Skip if it's not a player head
        if (clickedItem.getType().name().contains("STAINED_GLASS_PANE") ||
                displayName.equals(" ") ||
                displayName.contains("✦ Town Leader ✦") ||
                displayName.contains("✦ Town Officers ✦") ||
                displayName.contains("✦ Town Members ✦")) {
            // Filler panes, blank items and section labels stop here, so they never reach the name
            // extraction and cannot open an options menu for a bogus name.
            return;
        }

        // Extract player name from the display name (handling different player roles)
        if (displayName.contains("§6§l") || displayName.contains("§9§l") || displayName.contains("§a§l")) {
            // Extract the player name differently based on their role
            String targetName;
            if (displayName.contains(" §f§l(Leader)")) {
                // The color prefix is four chars because each "§" is a single Java char. For
                // example "§6§lSteve §f§l(Leader)" becomes "§6§lSteve" after the replace, then
                // "Steve".
                targetName = displayName.replace(" §f§l(Leader)", "").substring(4); // Remove "§6§l" prefix
            } else if (displayName.contains(" §f§l(Officer)")) {
                targetName = displayName.replace(" §f§l(Officer)", "").substring(4); // Remove "§9§l" prefix
            } else {
                targetName = displayName.substring(4); // Remove "§a§l" prefix
            }

            // Open player options GUI
            player.closeInventory();
            plugin.getTownMembersGUI().openPlayerOptionsGUI(player, targetName, town);
        }
    }

    /**
     * The target member is not carried by the item but parsed from the menu title, so the title
     * format set by openPlayerOptionsGUI must stay in step with the prefix length used here.
     */
    private void handleMemberOptionsClick(Player player, ItemStack clickedItem, String displayName, String title, Town town) {
        // Extract the target player name from the title (format: "§6§lMember Options: §fPlayerName")
        String targetPlayer = title.substring("§6§lMember Options: §f".length());

        // Handle back button
        if (displayName.equals("§c§lBack to Members")) {
            player.closeInventory();
            plugin.getTownMembersGUI().openMembersGUI(player, town);
            return;
        }

        // Check if player has permission to perform these actions
        boolean isLeader = town.getLeader().equals(player.getName());
        // Officers and the leader can kick, but only the leader can change roles or transfer
        // leadership.
        boolean canManage = isLeader || town.getOfficers().contains(player.getName());

        // Kick player
        if (displayName.equals("§c§lKick from Town")) {
            // A kick is refused if the target is the leader or the clicking player, even when the
            // clicker may manage members.
            if (canManage && !targetPlayer.equals(town.getLeader()) && !targetPlayer.equals(player.getName())) {
                player.closeInventory();
                confirmKickPlayer(player, targetPlayer, town);
            } else {
                player.sendMessage(ChatUtils.error("You don't have permission to kick this player."));
            }
            return;
        }

        // Promote to officer
        if (displayName.equals("§e§lPromote to Officer")) {
            if (isLeader && !town.getOfficers().contains(targetPlayer)) {
                // Role changes are applied right away with no confirmation, unlike kicks and
                // transfers, which wait for a typed "confirm".
                town.addOfficer(targetPlayer);
                player.closeInventory();
                player.sendMessage(ChatUtils.info("You have promoted " + targetPlayer + " to Officer."));

                // Notify the promoted player
                Player target = Bukkit.getPlayer(targetPlayer);
                if (target != null && target.isOnline()) {
                    target.sendMessage(ChatUtils.info("You have been promoted to Officer in " + town.getName() + "."));
                }

                // Return to members GUI
                plugin.getTownMembersGUI().openMembersGUI(player, town);
            } else {
                player.sendMessage(ChatUtils.error("You don't have permission to promote this player."));
            }
            return;
        }

        // Demote to member
        if (displayName.equals("§7§lDemote to Member")) {
            if (isLeader && town.getOfficers().contains(targetPlayer)) {
                town.removeOfficer(targetPlayer);
                player.closeInventory();
                player.sendMessage(ChatUtils.info("You have demoted " + targetPlayer + " to Member."));

                // Notify the demoted player
                Player target = Bukkit.getPlayer(targetPlayer);
                if (target != null && target.isOnline()) {
                    target.sendMessage(ChatUtils.info("You have been demoted to Member in " + town.getName() + "."));
                }

                // Return to members GUI
                plugin.getTownMembersGUI().openMembersGUI(player, town);
            } else {
                player.sendMessage(ChatUtils.error("You don't have permission to demote this player."));
            }
            return;
        }

        // Transfer leadership
        if (displayName.equals("§c§lTransfer Leadership")) {
            // This button only opens the picker, where the real new leader is chosen. The check
            // passes when the clicker is the leader and the options menu is open for their own
            // name.
            if (isLeader && player.getName().equals(targetPlayer)) {
                player.closeInventory();
                plugin.getTownMembersGUI().openPlayerSelectionGUI(player, town, "Transfer");
            } else {
                player.sendMessage(ChatUtils.error("Only the town leader can transfer leadership."));
            }
        }
    }

    /**
     * Unlike the member list, this menu keeps its page number in the title rather than in the
     * stored per-player page.
     */
    private void handlePlayerSelectionClick(Player player, ItemStack clickedItem, String displayName, String title, Town town) {
        // Parse the title to get action type and current page
        // The title should read "§6§lSelect Player: ActionType - Page"
        String[] titleParts = title.split(": ")[1].split(" - ");
        String action = titleParts[0];
        // A title without " - " counts as page 0. A non-numeric page part throws
        // NumberFormatException out of the handler.
        int currentPage = titleParts.length > 1 ? Integer.parseInt(titleParts[1]) : 0;

        // Handle back button
        if (displayName.equals("§c§lBack to Members")) {
            player.closeInventory();
            plugin.getTownMembersGUI().openMembersGUI(player, town);
            return;
        }

        // Handle page navigation
        if (displayName.equals("§c§lPrevious Page")) {
            player.closeInventory();
            // The action read from the title is passed back in, so the next page keeps offering
            // the same action.
            plugin.getTownMembersGUI().openPlayerSelectionGUI(player, town, action, currentPage - 1);
            return;
        }

        if (displayName.equals("§a§lNext Page")) {
            player.closeInventory();
            plugin.getTownMembersGUI().openPlayerSelectionGUI(player, town, action, currentPage + 1);
            return;
        }

        // Extract player name from clicked head
        if (displayName.contains("§a§l") || displayName.contains("§9§l")) {
            String targetPlayer;
            if (displayName.contains(" §f§l(")) {
                // For "§9§lAlex §f§l(Officer)" the role tag starts at index 8, so substring(4, 8)
                // gives "Alex".
                targetPlayer = displayName.substring(4, displayName.indexOf(" §f§l("));
            } else {
                targetPlayer = displayName.substring(4); // Remove "§a§l" prefix
            }

            // Perform action based on the type
            if (action.equals("Promote")) {
                // The leader check runs again here, not only when the picker opened, and a failed
                // check does nothing: no message is sent and the menu stays open.
                if (town.getLeader().equals(player.getName()) && !town.getOfficers().contains(targetPlayer)) {
                    town.addOfficer(targetPlayer);
                    player.closeInventory();
                    player.sendMessage(ChatUtils.info("You have promoted " + targetPlayer + " to Officer."));

                    // Notify the promoted player
                    Player target = Bukkit.getPlayer(targetPlayer);
                    if (target != null && target.isOnline()) {
                        target.sendMessage(ChatUtils.info("You have been promoted to Officer in " + town.getName() + "."));
                    }

                    // Return to members GUI
                    plugin.getTownMembersGUI().openMembersGUI(player, town);
                }
            } else if (action.equals("Demote")) {
                if (town.getLeader().equals(player.getName()) && town.getOfficers().contains(targetPlayer)) {
                    town.removeOfficer(targetPlayer);
                    player.closeInventory();
                    player.sendMessage(ChatUtils.info("You have demoted " + targetPlayer + " to Member."));

                    // Notify the demoted player
                    Player target = Bukkit.getPlayer(targetPlayer);
                    if (target != null && target.isOnline()) {
                        target.sendMessage(ChatUtils.info("You have been demoted to Member in " + town.getName() + "."));
                    }

                    // Return to members GUI
                    plugin.getTownMembersGUI().openMembersGUI(player, town);
                }
            } else if (action.equals("Transfer")) {
                if (town.getLeader().equals(player.getName())) {
                    player.closeInventory();
                    // Transfer is the only picker action that asks for confirmation, because it is
                    // passed to confirmTransferLeadership instead of being applied here.
                    confirmTransferLeadership(player, targetPlayer, town);
                }
            }
        }
    }

    /**
     * The invite prompt closes the menu and waits for the next chat line from this player, which
     * is taken as the name to invite.
     */
    private void invitePlayerToTown(Player player, Town town) {
        player.sendMessage(ChatUtils.info("Enter the name of the player you want to invite:"));
        player.sendMessage(ChatUtils.bullet("Type 'cancel' to cancel"));

        // The lambda runs later, when the player answers, so it uses the player and town captured
        // at click time rather than looking them up again.
        plugin.getChatInputHandler().registerInput(player, ChatInputHandler.InputType.TOWN_CREATE, response -> {
            if (response.equalsIgnoreCase("cancel")) {
                player.sendMessage(ChatUtils.info("Invitation cancelled."));
                return;
            }

            // The response is the player name to invite
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Use command execution to handle the invitation through the town's invite system
                player.performCommand("town invite " + response);
                plugin.getTownMembersGUI().openMembersGUI(player, town);
            });
        });
    }

    /**
     * Any reply except "confirm", compared without case, cancels. Either way the member list is
     * reopened afterwards.
     */
    private void confirmKickPlayer(Player player, String targetPlayer, Town town) {
        player.sendMessage(ChatUtils.warning("Are you sure you want to kick " + targetPlayer + " from your town?"));
        player.sendMessage(ChatUtils.bullet("Type 'confirm' to kick"));
        player.sendMessage(ChatUtils.bullet("Type anything else to cancel"));

        plugin.getChatInputHandler().registerInput(player, ChatInputHandler.InputType.TOWN_CREATE, response -> {
            if (response.equalsIgnoreCase("confirm")) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // The kick itself is done by the "town kick" command run as this player, so
                    // the command's own permission checks also apply.
                    player.performCommand("town kick " + targetPlayer);
                    plugin.getTownMembersGUI().openMembersGUI(player, town);
                });
            } else {
                player.sendMessage(ChatUtils.info("Kick cancelled."));
                // On cancel the menu is reopened directly inside the callback, not through the
                // scheduler as in the confirm branch.
                plugin.getTownMembersGUI().openMembersGUI(player, town);
            }
        });
    }

    private void confirmTransferLeadership(Player player, String targetPlayer, Town town) {
        player.sendMessage(ChatUtils.warning("Are you sure you want to transfer leadership to " + targetPlayer + "?"));
        player.sendMessage(ChatUtils.warning("This action cannot be undone!"));
        player.sendMessage(ChatUtils.bullet("Type 'confirm' to transfer leadership"));
        player.sendMessage(ChatUtils.bullet("Type anything else to cancel"));

        plugin.getChatInputHandler().registerInput(player, ChatInputHandler.InputType.TOWN_CREATE, response -> {
            if (response.equalsIgnoreCase("confirm")) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // The Town object is not changed here. Leadership moves only if the "town
                    // setleader" command, run as the clicking player, succeeds.
                    player.performCommand("town setleader " + targetPlayer);
                    plugin.getTownMembersGUI().openMembersGUI(player, town);
                });
            } else {
                player.sendMessage(ChatUtils.info("Leadership transfer cancelled."));
                plugin.getTownMembersGUI().openMembersGUI(player, town);
            }
        });
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        String title = event.getView().getTitle();
        if (title.startsWith("§6§lTown Members") || title.startsWith("§6§lMember Options") || title.startsWith("§6§lSelect Player")) {
            event.setCancelled(true); // Prevent dragging items
        }
    }
}
