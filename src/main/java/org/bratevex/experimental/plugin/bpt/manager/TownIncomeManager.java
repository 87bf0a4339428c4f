/*
 * Keeps a per-town stock of resources that owned territories produce, and lets leaders and
 * officers withdraw it through a chest GUI. The constructor reads resource definitions and
 * territory resource lists from world.json, loads stored balances from income.json keyed by town
 * id, then starts a repeating one-second timer that adds each territory's resources to its owner
 * at the configured interval and saves. openIncomeGUI builds an inventory from the balances,
 * handleIncomeClick moves items to the player and lowers the balance, and closeIncomeGUI releases
 * the per-town lock held in openIncomeGUIs. The timer uses runTaskTimer, so generation runs on the
 * main server thread alongside the GUI handlers.
 */
package org.bratevex.experimental.plugin.bpt.manager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.model.Town;
import org.bratevex.experimental.plugin.bpt.utils.ChatUtils;

public class TownIncomeManager {
    private final BurlanProTowny plugin;
    private final File incomeFile;
    private final Gson gson;
    /**
     * Town id to (resource name to pending amount); generation adds to amounts and collection
     * removes a resource's entry once it reaches zero.
     */
    private final Map<Integer, Map<String, Integer>> townIncomes;
    /**
     * Lower-cased town names whose income GUI is believed open; an entry can go stale, so
     * openIncomeGUI checks it against the titles players actually have open.
     */
    private final Set<String> openIncomeGUIs; // Track open GUIs
    /**
     * Resource name to its material and the amount one listing of it yields per generation cycle.
     */
    private final Map<String, ResourceInfo> resources;
    /**
     * Territory id to resource names; territories with no resources get no entry.
     */
    private final Map<Integer, List<String>> territoryResources;
    /**
     * Counts one-second timer runs since the last generation; it is not saved, so a restart starts
     * the interval over.
     */
    private int counter = 0;

    public TownIncomeManager(BurlanProTowny plugin) {
        this.plugin = plugin;
        this.incomeFile = new File(plugin.getDataFolder(), "income.json");
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.townIncomes = new HashMap<>();
        this.openIncomeGUIs = new HashSet<>();
        this.resources = new HashMap<>();
        this.territoryResources = new HashMap<>();
        // loadIncomeData looks towns up through plugin.getTownManager(), so that manager must
        // already be reachable when this constructor runs.
        loadWorldData();
        loadIncomeData();
        startIncomeTask();
    }

    private void loadWorldData() {
        File worldFile = new File(plugin.getDataFolder(), "world.json");
        if (!worldFile.exists()) {
            plugin.getLogger().warning("world.json not found!");
            return;
        }

        try {
            // Clear existing data before loading new data
            resources.clear();
            territoryResources.clear();
            
            // Decodes with the platform default charset.
            String content = new String(Files.readAllBytes(worldFile.toPath()));
            WorldData data = gson.fromJson(content, WorldData.class);
            
            if (data != null) {
                // Load resources
                if (data.resources != null) {
                    for (ResourceData resource : data.resources) {
                        // For example, "minecraft:iron_ingot" becomes "IRON_INGOT" for
                        // Material.valueOf; an unknown name is logged and skipped, so the
                        // remaining resources still load.
                        String materialName = resource.minecraft_item.replace("minecraft:", "").toUpperCase();
                        try {
                            Material material = Material.valueOf(materialName);
                            // A later entry with the same name replaces an earlier one.
                            resources.put(resource.name, new ResourceInfo(material, resource.amount));
                        } catch (IllegalArgumentException e) {
                            plugin.getLogger().warning("Invalid material name: " + materialName);
                        }
                    }
                }

                // Load territory resources
                if (data.territories != null) {
                    for (TerritoryData territory : data.territories) {
                        if (territory.resources != null && !territory.resources.isEmpty()) {
                            territoryResources.put(territory.id, territory.resources);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Because both maps are cleared first, a failure partway leaves only the entries read
            // so far.
            plugin.getLogger().severe("Failed to load world data: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void loadIncomeData() {
        if (!incomeFile.exists()) {
            // A missing file is created from the current, empty map.
            saveIncomeData();
            return;
        }

        try (Reader reader = new FileReader(incomeFile)) {
            // Keys are read as strings because JSON object keys are strings; ids saved from
            // townIncomes come back as text such as "3".
            Type type = new TypeToken<Map<String, Map<String, Integer>>>(){}.getType();
            Map<String, Map<String, Integer>> oldData = gson.fromJson(reader, type);
            if (oldData != null) {
                // Convert old data (by town name) to new format (by town ID)
                for (Map.Entry<String, Map<String, Integer>> entry : oldData.entrySet()) {
                    // A key is matched first as a town id string, then as a town name; e.g. "3"
                    // finds the town with id 3, while "Rome" finds no id and falls back to
                    // getTown("Rome"). Entries matching neither are dropped, and the save below
                    // removes them from disk.
                    Town town = plugin.getTownManager().getAllTowns().stream()
                            .filter(t -> String.valueOf(t.getId()).equals(entry.getKey())).findFirst()
                            .orElse(plugin.getTownManager().getTown(entry.getKey()));
                    if (town != null) {
                        townIncomes.put(town.getId(), entry.getValue());
                    }
                }
                saveIncomeData(); // Save in new format
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to load income data: " + e.getMessage());
        }
    }

    public void saveIncomeData() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        
        // FileWriter truncates, so each save rewrites the whole file from townIncomes.
        try (Writer writer = new FileWriter(incomeFile)) {
            gson.toJson(townIncomes, writer);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save income data: " + e.getMessage());
        }
    }

    private Map<String, Integer> getOrCreateTownIncome(Town town) {
        // Creates an empty balance map on first access, so every town processed by generateIncome
        // gets an entry even if it earns nothing.
        return townIncomes.computeIfAbsent(town.getId(), k -> new HashMap<>());
    }

    private void startIncomeTask() {
        // Run every second (20 ticks)
        long tickInterval = 20L;
        
        // Delay and period are both 20 ticks, about one second at normal tick rate.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            counter++;
            // Get income interval from config, default to 3600 seconds (1 hour)
            int interval = plugin.getConfig().getInt("income.interval", 3600);
            
            // The interval is read on every run, so config changes apply immediately; with the
            // default 3600, income is generated on the 3600th run and counter restarts at zero.
            if (counter >= interval) {
                generateIncome();
                counter = 0;
            }
        }, tickInterval, tickInterval);
    }

    private void generateIncome() {
        // Only towns that actually received something are notified.
        Set<Town> generated = new HashSet<>();
        for (Town town : plugin.getTownManager().getAllTowns()) {
            Map<String, Integer> income = getOrCreateTownIncome(town);
            
            // Get all territories owned by this town
            for (int territoryId : town.getTerritories()) {
                // Example: a territory listing ["Iron", "Wheat"] with Iron defined at amount 5
                // raises the town's Iron from 10 to 15 each cycle; a name listed twice is added
                // twice, and undefined names are ignored.
                List<String> territoryResourceList = territoryResources.get(territoryId);
                if (territoryResourceList != null) {
                    // Add resources for this territory
                    for (String resourceName : territoryResourceList) {
                        ResourceInfo resourceInfo = resources.get(resourceName);
                        if (resourceInfo != null) {
                            // Add the resource amount to the town's income
                            income.merge(resourceName, resourceInfo.amount, Integer::sum);
                            generated.add(town);
                        }
                    }
                }
            }
        }
        // Saved once per cycle, whether or not anything was generated.
        saveIncomeData();
        
        // Notify town leaders and officers
        String message = ChatUtils.info("Your town has generated new resources! Check /town income to collect them.");
        for (Town town : generated) {
            // Send to leader if enabled in config
            if (plugin.getConfig().getBoolean("income.notifications.send_to_leader", true)) {
                // Leader and officers are stored by name, so lookup is by name and offline players
                // yield null.
                Player leader = Bukkit.getPlayer(town.getLeader());
                if (leader != null && leader.isOnline()) {
                    leader.sendMessage(message);
                }
            }
            
            // Send to officers if enabled in config
            if (plugin.getConfig().getBoolean("income.notifications.send_to_officers", true)) {
                for (String officer : town.getOfficers()) {
                    Player officerPlayer = Bukkit.getPlayer(officer);
                    if (officerPlayer != null && officerPlayer.isOnline()) {
                        officerPlayer.sendMessage(message);
                    }
                }
            }
        }
    }

    /**
     * Returns false, after telling the player why, when they have no town, are neither leader nor
     * officer, or someone else has the GUI open.
     */
    public boolean openIncomeGUI(Player player) {
        Town town = plugin.getTownManager().getPlayerTown(player.getName());
        if (town == null) {
            player.sendMessage(ChatUtils.error("You must be in a town to use this command!"));
            return false;
        }

        if (!town.getLeader().equals(player.getName()) && !town.getOfficers().contains(player.getName())) {
            player.sendMessage(ChatUtils.error("Only town leaders and officers can access the income bank!"));
            return false;
        }

        String townName = town.getName().toLowerCase();
        if (openIncomeGUIs.contains(townName)) {
            // Check if anyone is actually looking at the inventory
            boolean found = false;
            for (Player p : Bukkit.getOnlinePlayers()) {
                // This title must match the one built for the inventory below exactly; any online
                // player showing it counts as a viewer.
                if (p.getOpenInventory().getTitle().equals("§6" + town.getName() + " Income")) {
                    found = true;
                    break;
                }
            }
            
            if (found) {
                player.sendMessage(ChatUtils.error("Someone is already accessing the town income bank!"));
                return false;
            } else {
                // No one is actually looking at it, remove the stale tracking
                openIncomeGUIs.remove(townName);
            }
        }

        Map<String, Integer> income = getOrCreateTownIncome(town);

        // 54 slots is six rows; each positive balance with a known resource becomes one addItem
        // call.
        Inventory gui = Bukkit.createInventory(null, 54, "§6" + town.getName() + " Income");
        
        // Add income items to GUI
        for (Map.Entry<String, Integer> entry : income.entrySet()) {
            String resourceName = entry.getKey();
            int amount = entry.getValue();
            ResourceInfo resourceInfo = resources.get(resourceName);
            if (resourceInfo != null && amount > 0) {
                ItemStack item = new ItemStack(resourceInfo.material, amount);
                ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    // The "§f" prefix is two characters, which handleIncomeClick strips to get
                    // back the resource key.
                    meta.setDisplayName("§f" + resourceName);
                    item.setItemMeta(meta);
                }
                gui.addItem(item);
            }
        }

        // Marked before opening so a second leader or officer is refused while this view is up.
        openIncomeGUIs.add(townName);
        player.openInventory(gui);
        return true;
    }

    /**
     * Withdraws up to the clicked stack's size of one resource into the player's inventory,
     * lowering the town balance only by what actually fit.
     */
    public void handleIncomeClick(Player player, ItemStack clickedItem) {
        if (clickedItem == null) return;

        Town town = plugin.getTownManager().getPlayerTown(player.getName());
        if (town == null) return;

        Map<String, Integer> income = getOrCreateTownIncome(town);
        
        // Get the resource name from the item's display name
        String resourceName = (clickedItem.hasItemMeta() && clickedItem.getItemMeta().hasDisplayName()) ? 
            clickedItem.getItemMeta().getDisplayName().substring(2) : // Remove the §f color prefix
            clickedItem.getType().name(); // Fallback to material name if no display name

        // Items without a display name fall back to their material enum name, which only matches a
        // balance if a resource is named that way.
        Integer amount = income.get(resourceName);
        if (amount != null && amount > 0) {
            ResourceInfo resourceInfo = resources.get(resourceName);
            if (resourceInfo != null) {
                // Example: balance 100, clicked stack 64, room for 40 in the player's inventory:
                // toCollect is 64, leftover is 24, collected is 40, and the balance becomes 60.
                int toCollect = Math.min(amount, clickedItem.getAmount());
                ItemStack item = new ItemStack(resourceInfo.material, toCollect);
                Map<Integer, ItemStack> leftover = player.getInventory().addItem(item);
                // A single item was passed, so any leftover is reported at index 0.
                int collected = toCollect - (leftover.isEmpty() ? 0 : leftover.get(0).getAmount());
                
                if (collected > 0) {
                    int newAmount = amount - collected;
                    if (newAmount <= 0) {
                        // Removing the key rather than storing zero keeps the resource out of the
                        // rebuilt GUI.
                        income.remove(resourceName);
                    } else {
                        income.put(resourceName, newAmount);
                    }
                    saveIncomeData();
                    
                    // Refresh the GUI
                    player.closeInventory();
                    // Rebuilds the view from the updated balances; openIncomeGUI rechecks the
                    // lock, and after closeInventory this player's open view no longer has the
                    // income title.
                    openIncomeGUI(player);
                }
            }
        }
    }

    /**
     * Releases the lock for the player's current town and saves balances; a player without a town
     * changes nothing.
     */
    public void closeIncomeGUI(Player player, Inventory inventory) {
        Town town = plugin.getTownManager().getPlayerTown(player.getName());
        if (town == null) return;

        String townName = town.getName().toLowerCase();
        openIncomeGUIs.remove(townName);
        saveIncomeData();
    }

    /**
     * Gson data classes mirroring world.json; field names must equal the JSON keys, and only
     * territory ids, territory resource lists and resource definitions are used here.
     */
    private static class WorldData {
        String version;
        List<TerritoryData> territories;
        List<ResourceData> resources;
    }

    private static class TerritoryData {
        int id;
        String name;
        CoreLocation core;
        ChunkJson coreChunk;
        List<String> chunks;
        double cost;
        List<Integer> neighbors;
        boolean isCore;
        List<String> resources;
    }

    private static class CoreLocation {
        double x, y;
    }

    private static class ChunkJson {
        int x, z;
    }

    private static class ResourceData {
        String name;
        /**
         * Expected as a namespaced id such as "minecraft:iron_ingot", which loadWorldData strips
         * and upper-cases.
         */
        String minecraft_item;
        String icon;
        int amount;
    }

    /**
     * Parsed resource: the material handed out and the amount added per listing each cycle.
     */
    private static class ResourceInfo {
        Material material;
        int amount;

        ResourceInfo(Material material, int amount) {
            this.material = material;
            this.amount = amount;
        }
    }
}
