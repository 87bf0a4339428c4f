/*
 * Builds a one-page inventory showing one town's relations. Allies fill slots 10-26, enemies slots
 * 28-35 and pending requests slots 37-44, each after a coloured header pane. Relation keys are
 * matched case-insensitively against every town from the town manager, and keys naming no known
 * town are skipped. Each section stops at its own slot limit, so extra entries are dropped instead
 * of spilling into the next section. The bottom row holds action buttons for the leader or
 * officers, or a back arrow for anyone else, and nothing is kept between openings.
 */
package org.bratevex.experimental.plugin.bpt.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.model.Town;

public class TownRelationsGUI {
    private final BurlanProTowny plugin;
    private static final String GUI_TITLE = "§6§lTown Relations";

    public TownRelationsGUI(BurlanProTowny plugin) {
        this.plugin = plugin;
    }

    public void openRelationsGUI(Player player, Town town) {
        // Create 6-row inventory
        int size = 54;
        Inventory inventory = Bukkit.createInventory(null, size, GUI_TITLE);

        // Add town info in the top row
        ItemStack townInfo = createGuiItem(
                Material.OAK_SIGN,
                "§e§l" + town.getName() + " Relations",
                "§7Leader: §f" + town.getLeader(),
                "§7Click on towns to set relations"
        );
        inventory.setItem(4, townInfo);

        // Add category headers
        ItemStack allySeparator = createGuiItem(
                Material.GREEN_STAINED_GLASS_PANE,
                "§2§lAllies",
                "§7Towns you are allied with"
        );
        // The header panes at 9, 27 and 36 start each section, which is why the entry counters
        // start one slot later.
        inventory.setItem(9, allySeparator);

        ItemStack enemySeparator = createGuiItem(
                Material.RED_STAINED_GLASS_PANE,
                "§c§lEnemies",
                "§7Towns you are at war with"
        );
        inventory.setItem(27, enemySeparator);

        ItemStack pendingSeparator = createGuiItem(
                Material.LIGHT_BLUE_STAINED_GLASS_PANE,
                "§b§lPending Requests",
                "§7Pending relation requests"
        );
        inventory.setItem(36, pendingSeparator);

        // Get all towns
        List<Town> allTowns = plugin.getTownManager().getAllTowns();
        // Names are lowercased as keys, so if two towns differ only by case, the later one in the
        // list wins.
        Map<String, Town> townMap = new HashMap<>();
        for (Town t : allTowns) {
            townMap.put(t.getName().toLowerCase(), t);
        }

        // Add ally towns
        int allySlot = 10;
        for (Map.Entry<String, Town.TownRelation> entry : town.getRelations().entrySet()) {
            if (entry.getValue() == Town.TownRelation.ALLY) {
                Town allyTown = townMap.get(entry.getKey().toLowerCase());
                if (allyTown != null) {
                    ItemStack allyItem = createGuiItem(
                            Material.EMERALD_BLOCK,
                            "§2§l" + allyTown.getName(),
                            "§7Status: §2Ally",
                            "§7Click to change relation"
                    );
                    // The cap of 27 allows up to 17 allies. The item is built even when the cap
                    // has been reached and it is then discarded.
                    if (allySlot < 27) {
                        inventory.setItem(allySlot++, allyItem);
                    }
                }
            }
        }

        // Add enemy towns
        int enemySlot = 28;
        for (Map.Entry<String, Town.TownRelation> entry : town.getRelations().entrySet()) {
            if (entry.getValue() == Town.TownRelation.ENEMY) {
                Town enemyTown = townMap.get(entry.getKey().toLowerCase());
                if (enemyTown != null) {
                    ItemStack enemyItem = createGuiItem(
                            Material.REDSTONE_BLOCK,
                            "§c§l" + enemyTown.getName(),
                            "§7Status: §cEnemy",
                            "§7Click to change relation"
                    );
                    if (enemySlot < 36) {
                        // Enemies are capped by slot 36, the pending header, which allows up to 8
                        // entries.
                        inventory.setItem(enemySlot++, enemyItem);
                    }
                }
            }
        }

        // Add pending requests
        int pendingSlot = 37;
        // The stored value minus the current time is shown as the remaining time. A value already
        // in the past is shown as "Expired".
        for (Map.Entry<String, Long> entry : town.getPendingRelationRequests().entrySet()) {
            Town requestTown = townMap.get(entry.getKey().toLowerCase());
            if (requestTown != null) {
                ItemStack pendingItem = createGuiItem(
                        Material.CLOCK,
                        "§b§l" + requestTown.getName(),
                        "§7Status: §bPending Request",
                        "§7Click to respond to request",
                        "§7Expires in: §f" + formatTime(entry.getValue() - System.currentTimeMillis())
                );
                if (pendingSlot < 45) {
                    // Pending requests are capped by slot 45, the first bottom-row slot, which
                    // allows up to 8 entries.
                    inventory.setItem(pendingSlot++, pendingItem);
                }
            }
        }

        // Actions at the bottom
        if (town.getLeader().equals(player.getName()) ||
                town.getOfficers().contains(player.getName())) {

            // Create centered action buttons in the last row
            ItemStack setAllyButton = createGuiItem(
                    Material.GREEN_WOOL,
                    "§2§lRequest Alliance",
                    "§7Click to request an alliance with a town"
            );

            ItemStack setEnemyButton = createGuiItem(
                    Material.RED_WOOL,
                    "§c§lDeclare Enemy",
                    "§7Click to declare a town as enemy"
            );

            ItemStack viewAllTownsButton = createGuiItem(
                    Material.COMPASS,
                    "§f§lView All Towns",
                    "§7Click to see all towns for setting relations"
            );

            // Place them in a centered row
            inventory.setItem(46, setAllyButton);
            inventory.setItem(49, viewAllTownsButton);
            // Managers get Request Alliance at 46, View All Towns at 49 and Declare Enemy at 52,
            // and they have no back button in this menu.
            inventory.setItem(52, setEnemyButton);
        } else {
            // Just a back button for non-officers
            ItemStack backButton = createGuiItem(
                    Material.ARROW,
                    "§c§lBack to Town Menu",
                    "§7Return to the main town management menu"
            );
            // The back arrow takes slot 49, the same slot View All Towns uses for managers.
            inventory.setItem(49, backButton);
        }

        // Fill empty slots
        fillEmptySlots(inventory);

        // Open the inventory
        player.openInventory(inventory);
    }

    /**
     * Integer division truncates at each step. For example, 3,725,000 ms becomes 3725 s, then 62
     * min, then 1 h, giving "1h 2m". 125,000 ms gives "2m 5s", and 999 ms gives "0s".
     */
    private String formatTime(long millis) {
        if (millis <= 0) {
            return "Expired";
        }

        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;

        if (hours > 0) {
            return hours + "h " + (minutes % 60) + "m";
        } else if (minutes > 0) {
            return minutes + "m " + (seconds % 60) + "s";
        } else {
            return seconds + "s";
        }
    }

    /**
     * Same behaviour as the helper in TownMembersGUI: a one-item stack with a name and optional
     * copied lore, left unnamed if the material has no meta.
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
     * Only null slots receive the black pane, so it must run after every header, entry and button
     * has been placed.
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
}
