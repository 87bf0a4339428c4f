/*
 * Builds and opens a 27-slot Town Management chest for a player and records the role it was built
 * for, readable through getPlayerGUIState and removed by clearPlayerGUIState. The role is taken
 * from the player's town: not_in_town without one, then leader, officer or member. Players outside
 * a town get create, join, list and info buttons. Town members get information, map, members,
 * spawn and leave. Officers and leaders also get income, bank and relations. Leaders get
 * spawn-setting, PvP, rename and delete in place of leave. Every slot left empty is covered with
 * black glass panes.
 */
package org.bratevex.experimental.plugin.bpt.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.model.Town;

public class TownGUIManager {
    private final BurlanProTowny plugin;
    private static final String GUI_TITLE = ChatColor.GOLD + "" + ChatColor.BOLD + "Town Management";
    // State of the Town Management menu each player has open: not_in_town, member, officer or leader
    private final Map<UUID, String> playerGUIStates = new HashMap<>();

    public TownGUIManager(BurlanProTowny plugin) {
        this.plugin = plugin;
    }

    public void openTownGUI(Player player) {
        // Three rows of nine, numbered 0 to 26 from left to right, so slots 10 to 16 are the
        // middle row without its edges and 19 to 25 are the bottom row without its edges.
        Inventory inventory = Bukkit.createInventory(null, 27, GUI_TITLE);
        Town town = plugin.getTownManager().getPlayerTown(player.getName());

        String state;
        if (town == null) {
            state = "not_in_town";
            inventory.setItem(10, createGuiItem(Material.EMERALD_BLOCK, "§a§lCreate a Town", "§7Found a new town"));
            inventory.setItem(12, createGuiItem(Material.WRITABLE_BOOK, "§e§lJoin a Town", "§7Join an existing town"));
            inventory.setItem(14, createGuiItem(Material.PAPER, "§6§lTown List", "§7See all towns"));
            inventory.setItem(16, createGuiItem(Material.PLAYER_HEAD, "§b§lPlayer Info", "§7See your player information"));
        } else {
            // Roles are matched by exact, case-sensitive name. The leader is checked first, so a
            // leader who is also listed among the officers still gets the leader menu.
            if (town.getLeader().equals(player.getName())) {
                state = "leader";
            } else if (town.getOfficers().contains(player.getName())) {
                state = "officer";
            } else {
                state = "member";
            }

            inventory.setItem(10, createGuiItem(Material.OAK_SIGN, "§e§lTown Information", "§7Show information about " + town.getName()));
            inventory.setItem(11, createGuiItem(Material.COMPASS, "§a§lTown Map", "§7Show the map around you"));
            inventory.setItem(12, createGuiItem(Material.PLAYER_HEAD, "§b§lTown Members", "§7View the town's members"));
            // Officers and leaders both pass this test, so only plain members lose slots 13 to 15,
            // which the filler then covers.
            if (!state.equals("member")) {
                inventory.setItem(13, createGuiItem(Material.CLOCK, "§6§lTown Income", "§7Show the town's income"));
                inventory.setItem(14, createGuiItem(Material.GOLD_BLOCK, "§6§lTown Bank", "§7Deposit or withdraw funds"));
                inventory.setItem(15, createGuiItem(Material.SHIELD, "§9§lTown Relations", "§7Manage relations with other towns"));
            }
            inventory.setItem(16, createGuiItem(Material.BEACON, "§a§lTown Spawn", "§7Teleport to the town spawn"));

            if (state.equals("leader")) {
                inventory.setItem(19, createGuiItem(Material.TORCH, "§e§lSet Town Spawn", "§7Set the town spawn where you stand"));
                // The lore shows the PvP flag as it was when the menu was built; nothing here
                // redraws it if the flag changes while the menu is open.
                inventory.setItem(21, createGuiItem(Material.BOW, "§c§lToggle PvP",
                        "§7PvP is currently " + (town.isPvpEnabled() ? "§aenabled" : "§cdisabled")));
                inventory.setItem(23, createGuiItem(Material.WRITABLE_BOOK, "§e§lRename Town", "§7Give your town a new name"));
                inventory.setItem(25, createGuiItem(Material.BARRIER, "§4§lDelete Town", "§cThis cannot be undone!"));
            } else {
                inventory.setItem(22, createGuiItem(Material.BARRIER, "§c§lLeave Town", "§7Leave " + town.getName()));
            }
        }

        // Filling runs last, so it covers only the slots the role left empty.
        fillEmptySlots(inventory);

        // Open first: opening over another Town Management window fires its close event, which clears the state
        player.openInventory(inventory);
        playerGUIStates.put(player.getUniqueId(), state);
    }

    public String getPlayerGUIState(UUID playerUUID) {
        // An empty state matches none of the menu's roles, so a click is ignored
        return playerGUIStates.getOrDefault(playerUUID, "");
    }

    public void clearPlayerGUIState(UUID playerUUID) {
        // Removing a player with no state does nothing; afterwards getPlayerGUIState gives the
        // empty string.
        playerGUIStates.remove(playerUUID);
    }

    /**
     * Makes a new single item on each call. When the material has no meta, the bare item is
     * returned without a name. Lore lines keep the order given.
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

    private void fillEmptySlots(Inventory inventory) {
        // One filler stack fills every empty slot; its name is a single space, so it shows a blank
        // name.
        ItemStack filler = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < inventory.getSize(); i++) {
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, filler);
            }
        }
    }
}
