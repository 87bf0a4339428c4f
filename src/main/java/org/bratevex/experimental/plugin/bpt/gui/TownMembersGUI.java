/*
 * Builds chest-style menus for one town's roster: a paged member list, an options menu for one
 * member, and a paged picker of players for promote, demote, transfer or invite actions. Each menu
 * is a new 54- or 27-slot inventory. It is filled slot by slot through the shared item helpers,
 * padded with glass panes, then opened for the player. Roles are decided only by comparing names
 * with the town's leader and officer lists. The member list records the page it finally showed for
 * each viewer in an in-memory map, which getPlayerPage returns to callers.
 */
package org.bratevex.experimental.plugin.bpt.gui;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.model.Town;

public class TownMembersGUI {
    private final BurlanProTowny plugin;
    private static final String GUI_TITLE = "§6§lTown Members";
    /**
     * Maps a viewer's UUID to the clamped page openMembersGUI last showed them. Each open
     * overwrites the entry, nothing in this class removes one, and the selection menu never writes
     * here.
     */
    private final Map<UUID, Integer> playerPages = new HashMap<>();
    private static final int MEMBERS_PER_PAGE = 21;

    public TownMembersGUI(BurlanProTowny plugin) {
        this.plugin = plugin;
    }

    /**
     * Page 0 is always accepted, even for a town with no names, because the paged overload clamps
     * the page before using it.
     */
    public void openMembersGUI(Player player, Town town) {
        openMembersGUI(player, town, 0);
    }

    /**
     * Layout: row 0 holds a pane border around the town summary at slot 4, slots 9-44 hold up to
     * 36 heads, and row 5 (slots 45-53) holds navigation, management and back buttons.
     */
    public void openMembersGUI(Player player, Town town, int page) {
        // Title includes the page number
        String uniqueTitle = GUI_TITLE + " - " + page;

        // Create 6-row inventory
        int size = 54;
        // The title is built from the page argument before the clamp below. Asking for page 7 of a
        // two-page town therefore gives a title ending in "- 7" while page index 1 is shown.
        Inventory inventory = Bukkit.createInventory(null, size, uniqueTitle);

        // Add town info in the top row center
        ItemStack townInfo = createGuiItem(
                Material.GOLDEN_HELMET,
                "§e§l" + town.getName(),
                "§7Leader: §f" + town.getLeader(),
                "§7Officers: §f" + town.getOfficers().size(),
                "§7Members: §f" + town.getMembers().size(),
                "§7Power: §f" + String.format("%.1f", town.getPower()) + "/" + String.format("%.1f", town.getMaxPower())
        );
        // Power and max power are rounded to one decimal in the default locale, so 12.34 is shown
        // as 12.3.
        inventory.setItem(4, townInfo);

        // Add decorative border for the top row
        for (int i = 0; i < 9; i++) {
            // Slot 4 is skipped so the border does not overwrite the summary item placed just
            // above.
            if (i != 4) { // Skip the town info position
                inventory.setItem(i, createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " "));
            }
        }

        // Sort members by role: leader first, then officers, then regular members
        List<String> sortedMembers = new ArrayList<>();
        // The leader goes first, then the officers in their stored order. The loop below adds only
        // names that are neither leader nor officer, so those two roles are not listed again among
        // plain members.
        sortedMembers.add(town.getLeader());
        sortedMembers.addAll(town.getOfficers());
        for (String member : town.getMembers()) {
            if (!member.equals(town.getLeader()) && !town.getOfficers().contains(member)) {
                sortedMembers.add(member);
            }
        }

        // Calculate pagination - use 36 member slots (4 rows of 9)
        int membersPerPage = 36;
        // 40 names give ceil(40/36) = 2 pages. An empty list would give 0, and max(1, …) keeps at
        // least one page so the clamp below has an upper bound of 0 rather than -1.
        int totalPages = Math.max(1, (int) Math.ceil((double) sortedMembers.size() / membersPerPage));
        // Clamping maps -3 to 0, and maps 5 to 1 when there are 2 pages, so the index arithmetic
        // below stays inside the list.
        page = Math.max(0, Math.min(page, totalPages - 1)); // Ensure page is within bounds

        // Store the page in the player's data
        playerPages.put(player.getUniqueId(), page);

        // Page 1 with 40 names gives startIndex 36 and endIndex min(72, 40) = 40, which puts four
        // heads in slots 9-12.
        int startIndex = page * membersPerPage;
        int endIndex = Math.min(startIndex + membersPerPage, sortedMembers.size());

        // Members section starts at row 2 (slot 9-44)
        int slot = 9;
        // Slots advance one at a time from 9. At most 36 entries per page means the last slot used
        // is 44, so heads never reach the button row.
        for (int i = startIndex; i < endIndex; i++) {
            String member = sortedMembers.get(i);
            ItemStack memberHead;

            // The role is checked again here so each head gets its own colour and label. Leader
            // heads are gold, officer heads blue, and all other heads green.
            if (member.equals(town.getLeader())) {
                memberHead = createPlayerHead(member,
                        "§6§l" + member + " §f§l(Leader)",
                        "§7Role: §6Leader",
                        "§7Click for options"
                );
            } else if (town.getOfficers().contains(member)) {
                memberHead = createPlayerHead(member,
                        "§9§l" + member + " §f§l(Officer)",
                        "§7Role: §9Officer",
                        "§7Click for options"
                );
            } else {
                memberHead = createPlayerHead(member,
                        "§a§l" + member,
                        "§7Role: §aMember",
                        "§7Click for options"
                );
            }

            inventory.setItem(slot++, memberHead);
        }

        // Navigation buttons in the last row
        if (totalPages > 1) {
            // Previous page button (if not on first page)
            if (page > 0) {
                // The navigation buttons exist only when there is more than one page. Previous
                // sits at 45 when not on the first page, the page indicator at 46, and Next at 53
                // when not on the last page.
                ItemStack prevButton = createGuiItem(
                        Material.ARROW,
                        "§c§lPrevious Page",
                        "§7Go to the previous page"
                );
                inventory.setItem(45, prevButton);
            }

            // Page indicator
            ItemStack pageIndicator = createGuiItem(
                    Material.PAPER,
                    "§e§lPage " + (page + 1) + "/" + totalPages,
                    "§7Current page: " + (page + 1),
                    "§7Total pages: " + totalPages
            );
            inventory.setItem(46, pageIndicator);

            // Next page button (if not on last page)
            if (page < totalPages - 1) {
                ItemStack nextButton = createGuiItem(
                        Material.ARROW,
                        "§a§lNext Page",
                        "§7Go to the next page"
                );
                inventory.setItem(53, nextButton);
            }
        }

        // Add management buttons in the bottom row
        if (town.getLeader().equals(player.getName()) ||
                town.getOfficers().contains(player.getName())) {

            // Invite player button
            ItemStack inviteButton = createGuiItem(
                    Material.WRITABLE_BOOK,
                    "§a§lInvite Player",
                    "§7Invite a player to your town"
            );
            // The viewer's name is compared with the stored role names. Leader or officer viewers
            // get Invite at 47, and the leader alone also gets Promote at 48 and Demote at 50.
            inventory.setItem(47, inviteButton);

            // Promote/Demote buttons for leader
            if (town.getLeader().equals(player.getName())) {
                ItemStack promoteButton = createGuiItem(
                        Material.GOLDEN_HELMET,
                        "§e§lPromote Member",
                        "§7Promote a member to officer"
                );
                inventory.setItem(48, promoteButton);

                ItemStack demoteButton = createGuiItem(
                        Material.IRON_HELMET,
                        "§7§lDemote Officer",
                        "§7Demote an officer to member"
                );
                inventory.setItem(50, demoteButton);
            }
        }

        // Back button
        ItemStack backButton = createGuiItem(
                Material.ARROW,
                "§c§lBack to Town Menu",
                "§7Return to the main town management menu"
        );
        // Slot 49 gets the back arrow for every viewer, whatever their role.
        inventory.setItem(49, backButton);

        // Fill empty slots
        fillEmptySlots(inventory);

        // Open the inventory
        player.openInventory(inventory);
    }

    /**
     * Builds a 27-slot menu about one member, with the target's head at slot 4. Which buttons
     * appear depends on the viewer's role and the target's role, both found by name comparison.
     */
    public void openPlayerOptionsGUI(Player viewer, String targetPlayer, Town town) {
        Inventory inventory = Bukkit.createInventory(null, 27, "§6§lMember Options: §f" + targetPlayer);

        // Determine what actions the viewer can perform on the target player
        boolean isLeader = town.getLeader().equals(viewer.getName());
        boolean isOfficer = town.getOfficers().contains(viewer.getName());
        boolean canManage = isLeader || isOfficer;

        boolean isTargetLeader = town.getLeader().equals(targetPlayer);
        boolean isTargetOfficer = town.getOfficers().contains(targetPlayer);
        // Self-detection uses case-sensitive name equality, so the viewer counts as the target
        // only when the stored name matches exactly.
        boolean isTargetViewer = viewer.getName().equals(targetPlayer);

        // Player info
        ItemStack playerHead = createPlayerHead(targetPlayer,
                "§6§l" + targetPlayer,
                "§7Role: " + (isTargetLeader ? "§6Leader" : (isTargetOfficer ? "§9Officer" : "§aRegular Member")),
                "§7Power: §f" + plugin.getPlayerDataManager().getPower(targetPlayer)
        );
        // The power line shows whatever getPower returns for the target's name, joined into the
        // text unformatted.
        inventory.setItem(4, playerHead);

        // Management options based on permissions
        if (canManage && !isTargetLeader && !isTargetViewer) {
            // Kick player option
            ItemStack kickButton = createGuiItem(
                    Material.BARRIER,
                    "§c§lKick from Town",
                    "§7Remove this player from the town"
            );
            // Kick appears when the viewer is leader or officer and the target is neither the
            // leader nor the viewer. Because the target's officer status is not checked, an
            // officer viewer also sees Kick on another officer.
            inventory.setItem(11, kickButton);

            // Promote/Demote options based on leader's permissions
            if (isLeader) {
                // Only the leader sees slot 15. An officer target gets Demote there, and any other
                // non-leader target gets Promote.
                if (isTargetOfficer) {
                    // Demote to regular member option
                    ItemStack demoteButton = createGuiItem(
                            Material.IRON_HELMET,
                            "§7§lDemote to Member",
                            "§7Demote this officer to a regular member"
                    );
                    inventory.setItem(15, demoteButton);
                } else {
                    // Promote to officer option
                    ItemStack promoteButton = createGuiItem(
                            Material.GOLDEN_HELMET,
                            "§e§lPromote to Officer",
                            "§7Promote this member to an officer"
                    );
                    inventory.setItem(15, promoteButton);
                }
            }
        }

        // Special options for the leader
        if (isLeader && isTargetViewer) {
            // Transfer is offered only when the leader opens their own entry, and the button
            // itself names no target player.
            ItemStack transferButton = createGuiItem(
                    Material.DIAMOND_HELMET,
                    "§c§lTransfer Leadership",
                    "§7Transfer town leadership to another player",
                    "§c⚠ This cannot be undone!"
            );
            inventory.setItem(13, transferButton);
        }

        // Back button
        ItemStack backButton = createGuiItem(
                Material.ARROW,
                "§c§lBack to Members",
                "§7Return to the town members list"
        );
        // Slot 22 is the bottom-centre slot of the three-row menu.
        inventory.setItem(22, backButton);

        // Fill empty slots
        fillEmptySlots(inventory);

        // Open the inventory
        viewer.openInventory(inventory);
    }

    /**
     * Starts on page 0; the paged overload clamps it anyway.
     */
    public void openPlayerSelectionGUI(Player player, Town town, String action) {
        // Initialize with page 0
        openPlayerSelectionGUI(player, town, action, 0);
    }

    /**
     * The action string is matched exactly against "Promote", "Demote", "Transfer" and "Invite".
     * Any other value gets the writable-book title item and an empty list. Unlike the member list,
     * this menu does not record the page in playerPages.
     */
    public void openPlayerSelectionGUI(Player player, Town town, String action, int page) {
        // Title includes the action and page number
        String uniqueTitle = "§6§lSelect Player: " + action + " - " + page;

        // Create 6-row inventory
        int size = 54;
        Inventory inventory = Bukkit.createInventory(null, size, uniqueTitle);

        // Only the Transfer list depends on isLeader. The Promote and Demote lists are built for
        // any caller.
        boolean isLeader = town.getLeader().equals(player.getName());

        // Title item
        ItemStack titleItem = createGuiItem(
                action.equals("Promote") ? Material.GOLDEN_HELMET :
                        action.equals("Demote") ? Material.IRON_HELMET :
                                action.equals("Transfer") ? Material.DIAMOND_HELMET :
                                        Material.WRITABLE_BOOK, // For invite
                "§6§lSelect a player to " + action.toLowerCase()
        );
        // The action is lowercased into the title item's name, so "Promote" gives "Select a player
        // to promote".
        inventory.setItem(4, titleItem);

        // Add decorative border for the top row
        for (int i = 0; i < 9; i++) {
            if (i != 4) { // Skip the title position
                inventory.setItem(i, createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " "));
            }
        }

        // Get eligible players based on action
        List<String> eligiblePlayers = new ArrayList<>();
        // Eligibility rules: Promote lists members who are neither leader nor officer, and Demote
        // lists the officer list. Transfer lists every member except the leader, officers
        // included, and only for the leader. Invite, or Transfer opened by a non-leader, leaves
        // the list empty.
        if (action.equals("Promote")) {
            // For promotion, list regular members
            for (String member : town.getMembers()) {
                if (!member.equals(town.getLeader()) && !town.getOfficers().contains(member)) {
                    eligiblePlayers.add(member);
                }
            }
        } else if (action.equals("Demote")) {
            // For demotion, list officers
            eligiblePlayers.addAll(town.getOfficers());
        } else if (action.equals("Transfer") && isLeader) {
            // For transfer, list all members except leader
            for (String member : town.getMembers()) {
                if (!member.equals(town.getLeader())) {
                    eligiblePlayers.add(member);
                }
            }
        }

        // Calculate pagination - use 36 member slots (4 rows of 9)
        int playersPerPage = 36;
        // This is the same page arithmetic as the member list, so an empty list still gives one
        // page and page 0.
        int totalPages = Math.max(1, (int) Math.ceil((double) eligiblePlayers.size() / playersPerPage));
        page = Math.max(0, Math.min(page, totalPages - 1)); // Ensure page is within bounds

        int startIndex = page * playersPerPage;
        int endIndex = Math.min(startIndex + playersPerPage, eligiblePlayers.size());

        // Player selection section starts at row 2 (slot 9-44)
        int slot = 9;
        for (int i = startIndex; i < endIndex; i++) {
            String member = eligiblePlayers.get(i);
            ItemStack memberHead;

            // The else branch is reached only for Transfer, because no other action adds names
            // besides Promote and Demote.
            if (action.equals("Promote")) {
                memberHead = createPlayerHead(member,
                        "§a§l" + member,
                        "§7Role: §aRegular Member",
                        "§7Click to promote to Officer"
                );
            } else if (action.equals("Demote")) {
                memberHead = createPlayerHead(member,
                        "§9§l" + member,
                        "§7Role: §9Officer",
                        "§7Click to demote to Member"
                );
            } else { // Transfer
                // Officers are coloured blue and everyone else green, both in the head's name and
                // in its role line.
                String role = town.getOfficers().contains(member) ? "§9Officer" : "§aRegular Member";
                memberHead = createPlayerHead(member,
                        (town.getOfficers().contains(member) ? "§9§l" : "§a§l") + member,
                        "§7Role: " + role,
                        "§7Click to transfer leadership",
                        "§c⚠ This cannot be undone!"
                );
            }

            inventory.setItem(slot++, memberHead);
        }

        // Navigation buttons in the last row
        if (totalPages > 1) {
            // Previous page button (if not on first page)
            if (page > 0) {
                ItemStack prevButton = createGuiItem(
                        Material.ARROW,
                        "§c§lPrevious Page",
                        "§7Go to the previous page"
                );
                // Navigation uses the same slots as the member list: 45 for Previous, 46 for the
                // indicator and 53 for Next.
                inventory.setItem(45, prevButton);
            }

            // Page indicator
            ItemStack pageIndicator = createGuiItem(
                    Material.PAPER,
                    "§e§lPage " + (page + 1) + "/" + totalPages,
                    "§7Current page: " + (page + 1),
                    "§7Total pages: " + totalPages
            );
            inventory.setItem(46, pageIndicator);

            // Next page button (if not on last page)
            if (page < totalPages - 1) {
                ItemStack nextButton = createGuiItem(
                        Material.ARROW,
                        "§a§lNext Page",
                        "§7Go to the next page"
                );
                inventory.setItem(53, nextButton);
            }
        }

        // Special case for invite - show chat prompt
        if (action.equals("Invite")) {
            ItemStack infoItem = createGuiItem(
                    Material.PAPER,
                    "§e§lInvite Player",
                    "§7Use chat to invite a player",
                    "§7Type the player's name in chat"
            );
            // Slot 22 is in the otherwise empty player area, which Invite leaves blank because it
            // adds no players.
            inventory.setItem(22, infoItem);
        }

        // Back button
        ItemStack backButton = createGuiItem(
                Material.ARROW,
                "§c§lBack to Members",
                "§7Return to the town members list"
        );
        // The back arrow sits at slot 49 for every action.
        inventory.setItem(49, backButton);

        // Fill empty slots
        fillEmptySlots(inventory);

        // Open the inventory
        player.openInventory(inventory);
    }

    private int getNextSlot(int currentSlot) {
        currentSlot++;
        // From the last column, jump to the second column of the next row
        if (currentSlot % 9 == 8) {
            currentSlot += 2;
        }
        return currentSlot;
    }

    /**
     * Returns a single-item stack with the given display name. Lore lines are copied into a new
     * list, and no lore is set when none are passed. If the material has no item meta, the bare
     * stack is returned with no name.
     */
    private ItemStack createGuiItem(Material material, String name, String... lore) {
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
     * Builds a player head named and described as given. An online player is looked up by exact
     * name first. Otherwise the offline player with that name becomes the owner, and the meta's
     * private "profile" field is replaced by reflection with an authlib GameProfile that carries a
     * "textures" property.
     */
    private ItemStack createPlayerHead(String playerName, String displayName, String... lore) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        if (meta != null) {
            // Try to get the online player first
            Player onlinePlayer = Bukkit.getPlayer(playerName);
            if (onlinePlayer != null) {
                // Player is online, use their profile
                meta.setOwningPlayer(onlinePlayer);
            } else {
                // Player is offline, try to get their profile
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerName);
                meta.setOwningPlayer(offlinePlayer);

                // Try to set custom texture if available
                try {
                    // The lookup needs the server's SkullMeta class to declare a field named
                    // "profile". If it does not, the exception goes to the catch below, a warning
                    // is logged, and the owner set just above stays in place.
                    Field profileField = meta.getClass().getDeclaredField("profile");
                    profileField.setAccessible(true);

                    // Create a new GameProfile with the player's UUID and name
                    Object profile = Class.forName("com.mojang.authlib.GameProfile")
                            .getConstructor(UUID.class, String.class)
                            .newInstance(offlinePlayer.getUniqueId(), playerName);

                    // Set the profile properties (textures)
                    Object propertyMap = Class.forName("com.mojang.authlib.GameProfile")
                            .getMethod("getProperties")
                            .invoke(profile);

                    // Create a texture property with a custom texture value
                    String url = "https://minecraft-api.com/api/skins/" + playerName + "/head/100";
                    // The property value is the Base64 of the JSON text's bytes, taken in the
                    // platform default charset because getBytes() is called with no argument.
                    String encodedData = Base64.getEncoder().encodeToString(
                            ("{\"textures\":{\"SKIN\":{\"url\":\"" + url + "\"}}}").getBytes()
                    );

                    // The Property object is created and stored under the "textures" key entirely
                    // by reflection, so no authlib types are needed at compile time.
                    Class.forName("com.mojang.authlib.properties.PropertyMap")
                            .getMethod("put", Object.class, Object.class)
                            .invoke(propertyMap, "textures",
                                    Class.forName("com.mojang.authlib.properties.Property")
                                            .getConstructor(String.class, String.class)
                                            .newInstance("textures", encodedData));

                    // Set the profile back to the SkullMeta
                    profileField.set(meta, profile);
                } catch (Exception e) {
                    // If this fails, we'll fall back to the default behavior
                    plugin.getLogger().warning("Failed to set custom texture for player head: " + e.getMessage());
                }
            }

            // Name and lore are applied after the owner so all changes land on the same meta
            // object before it is written back to the head. Arrays.asList wraps the lore varargs
            // array as a fixed-size list.
            meta.setDisplayName(displayName);
            if (lore.length > 0) {
                meta.setLore(Arrays.asList(lore));
            }
            head.setItemMeta(meta);
        }
        return head;
    }

    /**
     * Every slot that is still null gets a copy of one unnamed-looking black pane. Slots already
     * holding an item or a border pane are left alone, so this must run after all other items are
     * placed.
     */
    private void fillEmptySlots(Inventory inventory) {
        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE, 1);
        ItemMeta meta = filler.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(" ");
            filler.setItemMeta(meta);
        }

        for (int i = 0; i < inventory.getSize(); i++) {
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, filler);
            }
        }
    }

    /**
     * Returns 0, the first page, for viewers who have never opened the member list.
     */
    public int getPlayerPage(UUID playerUUID) {
        return playerPages.getOrDefault(playerUUID, 0);
    }
}
