/*
 * Keeps the set of towns in memory, keyed by lower-cased name, and mirrors it to towns.json in the
 * plugin data folder using Gson. The constructor loads right away, and a missing file is replaced
 * by an empty one. Loading rebuilds each Town from its JSON record but fetches territory costs
 * from the plugin's territory manager, so that manager must already be reachable when this class
 * is built. addTown and removeTown rewrite the whole file on every change, and each save then
 * hands the file to the plugin's file utilities. Power is not stored; calculateTownPowers
 * recomputes it from config and per-member player power.
 */
package org.bratevex.experimental.plugin.bpt.manager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.model.Town;

/**
 * Dedicated manager for town data serialization and storage
 */
public class TownDataManager {
    private final BurlanProTowny plugin;
    private final File dataFile;
    private final Gson gson;
    /**
     * Keyed by lower-cased town name so lookups ignore case; getTowns hands out this same map.
     */
    private Map<String, Town> towns;
    
    public TownDataManager(BurlanProTowny plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "towns.json");
        // Pretty printing makes the saved file indented and readable by hand.
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.towns = new HashMap<>();
        
        loadData();
    }
    
    public void loadData() {
        if (!dataFile.exists()) {
            // Saving the still-empty map writes a file with version "1.0" and an empty towns list,
            // so later loads find a valid file.
            saveData(); // Create empty file
            return;
        }
        
        try (Reader reader = new FileReader(dataFile)) {
            // Gson fills TownData by matching JSON keys to the field names of the nested classes
            // below.
            TownData data = gson.fromJson(reader, TownData.class);
            
            // Clearing first makes a reload replace the current towns rather than merge into them.
            towns.clear();
            
            // A file whose content parses to nothing, or has no towns key, leaves the map empty.
            if (data != null && data.towns != null) {
                for (TownJson townJson : data.towns) {
                    Town town = new Town(townJson.id, townJson.name, townJson.leader);
                    
                    // Add members
                    for (String member : townJson.members) {
                        town.addMember(member);
                    }
                    
                    // Add officers
                    for (String officer : townJson.officers) {
                        town.addOfficer(officer);
                    }
                    
                    // Set core territory
                    town.setCoreTerritory(townJson.coreTerritory);
                    
                    // Add all territories
                    for (int territoryId : townJson.territories) {
                        // Territory cost is not stored in the file; it is read from the territory
                        // manager at load time.
                        town.addTerritory(territoryId, plugin.getTerritoryManager().getTerritoryCost(territoryId));
                    }
                    
                    // Set spawn location if it was specified
                    if (townJson.spawn != null) {
                        // Only x, y, z, yaw and pitch are stored, so every spawn is rebuilt in the
                        // server's first loaded world.
                        Location spawnLoc = new Location(
                            plugin.getServer().getWorlds().get(0), // Default to main world
                            townJson.spawn.get("x").getAsDouble(),
                            townJson.spawn.get("y").getAsDouble(),
                            townJson.spawn.get("z").getAsDouble(),
                            townJson.spawn.get("yaw").getAsFloat(),
                            townJson.spawn.get("pitch").getAsFloat()
                        );
                        town.setSpawnLocation(spawnLoc);
                    }
                    
                    // Load diplomatic relations
                    if (townJson.relations != null) {
                        // Initialize the relations map
                        town.initializeRelations();
                        
                        for (Map.Entry<String, String> entry : townJson.relations.entrySet()) {
                            try {
                                // valueOf needs the exact enum constant name, which is what
                                // saveData writes with name().
                                Town.TownRelation relation = Town.TownRelation.valueOf(entry.getValue());
                                town.setRelation(entry.getKey(), relation);
                                plugin.getLogger().info("Loaded relation for " + town.getName() + 
                                                      " with " + entry.getKey() + ": " + relation);
                            } catch (IllegalArgumentException e) {
                                // A bad relation value is logged and skipped, and the town's other
                                // relations still load.
                                plugin.getLogger().warning("Invalid relation type for town " + 
                                                         town.getName() + ": " + entry.getValue());
                            }
                        }
                    }
                    
                    // Load pending relation requests
                    if (townJson.pendingRelationRequests != null) {
                        // Initialize the pending requests map
                        town.initializePendingRequests();
                        
                        for (Map.Entry<String, Long> entry : townJson.pendingRelationRequests.entrySet()) {
                            // Request timestamps are restored exactly as saved.
                            town.addRelationRequest(entry.getKey(), entry.getValue());
                        }
                    }
                    
                    // Load captured territories
                    if (townJson.capturedTerritories != null) {
                        for (int territoryId : townJson.capturedTerritories) {
                            town.addCapturedTerritory(territoryId);
                        }
                    }
                    
                    // Set PvP settings
                    town.setPvpEnabled(townJson.pvpEnabled);
                    // Primitive fields absent from the JSON are left at Gson's defaults, so an
                    // older record loads with balance 0, a penalty of 0.0 and PvP off.
                    town.setBalance(townJson.balance);
                    // The saved penalty is added onto whatever penalty a freshly built Town starts
                    // with.
                    town.addPowerPenalty(townJson.powerPenalty);
                    
                    // Two records whose names differ only in case share one key, and the later
                    // record replaces the earlier.
                    towns.put(town.getName().toLowerCase(), town);
                }
            }
        } catch (IOException e) {
            // Read errors are only logged, so the plugin keeps running with whatever the map
            // holds.
            plugin.getLogger().severe("Failed to load town data: " + e.getMessage());
        }
    }

    /**
     * Power = config power.town.initial_power (default 10.0) plus each member's current power;
     * with members at 4.0 and 6.5 the town gets 10 + 4.0 + 6.5 = 20.5. setPower resets the value
     * first, so repeated calls don't pile up.
     */
    public void calculateTownPowers() {
        for (Town town : towns.values()) {
            // Start with base town power
            double initialPower = plugin.getConfig().getDouble("power.town.initial_power", 10.0);
            town.setPower(initialPower);
            
            // Add power from each member's current power value
            for (String member : town.getMembers()) {
                double memberPower = plugin.getPlayerDataManager().getPower(member);
                town.addPower(memberPower);
            }
        }
    }
    
    public void saveData() {
        // Create plugin directory if it doesn't exist
        if (!plugin.getDataFolder().exists()) {
            // The data folder must exist before FileWriter can create towns.json in it.
            plugin.getDataFolder().mkdirs();
        }
        
        try (Writer writer = new FileWriter(dataFile)) {
            TownData data = new TownData();
            // The version string is written but never read back by loadData.
            data.version = "1.0";
            data.towns = new ArrayList<>();
            
            for (Town town : towns.values()) {
                TownJson townJson = new TownJson();
                townJson.id = town.getId();
                townJson.name = town.getName();
                townJson.leader = town.getLeader();
                // Collections are copied into new lists so the JSON record is a snapshot taken at
                // save time.
                townJson.members = new ArrayList<>(town.getMembers());
                townJson.officers = new ArrayList<>(town.getOfficers());
                townJson.coreTerritory = town.getCoreTerritory();
                townJson.territories = new ArrayList<>(town.getTerritories());
                
                // Save spawn location if it exists
                if (town.getSpawnLocation() != null) {
                    JsonObject spawn = new JsonObject();
                    Location loc = town.getSpawnLocation();
                    spawn.addProperty("x", loc.getX());
                    spawn.addProperty("y", loc.getY());
                    spawn.addProperty("z", loc.getZ());
                    spawn.addProperty("yaw", loc.getYaw());
                    spawn.addProperty("pitch", loc.getPitch());
                    townJson.spawn = spawn;
                }
                
                // Save diplomatic relations - ensure all town names are in lowercase for consistent serialization
                townJson.relations = new HashMap<>();
                for (Map.Entry<String, Town.TownRelation> entry : town.getRelations().entrySet()) {
                    // Relation keys are lower-cased to match the lower-cased keys of the towns
                    // map.
                    townJson.relations.put(entry.getKey().toLowerCase(), entry.getValue().name());
                }
                
                // Save pending relation requests
                townJson.pendingRelationRequests = new HashMap<>(town.getPendingRelationRequests());
                
                // Save captured territories
                townJson.capturedTerritories = new ArrayList<>(town.getCapturedTerritories());
                
                // Save PvP settings
                townJson.pvpEnabled = town.isPvpEnabled();
                townJson.balance = town.getBalance();
                townJson.powerPenalty = town.getPowerPenalty();
                
                data.towns.add(townJson);
            }
            
            // If writing fails, the error is only logged, and the file upload below still runs.
            gson.toJson(data, writer);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save town data: " + e.getMessage());
        }
        
        // Upload to Dynmap web directory
        uploadToDynmap();
    }

    public void uploadToDynmap() {
        // Passes the source file name, the target name and "burlan" to the plugin's file
        // utilities, which do the copy.
        plugin.getFileUtils().copyToDynmapWeb("towns.json", "towns.json", "burlan");
    }
    
    public Map<String, Town> getTowns() {
        // Edits made directly to this returned map are not written to disk until some later
        // saveData call.
        return towns;
    }
    
    public void addTown(Town town) {
        // A town whose lower-cased name is already present is replaced, and the whole file is
        // rewritten.
        towns.put(town.getName().toLowerCase(), town);
        saveData();
    }
    
    public void removeTown(String name) {
        // Removing a name that is not present still triggers a full save.
        towns.remove(name.toLowerCase());
        saveData();
    }
    
    public Town getTown(String name) {
        // Returns null when no town has that name in any letter case.
        return towns.get(name.toLowerCase());
    }
    
    // JSON data classes
    private static class TownData {
        String version;
        List<TownJson> towns;
    }
    
    /**
     * Field names here are the keys used in towns.json, so renaming one breaks loading of existing
     * files.
     */
    private static class TownJson {
        int id;
        String name;
        String leader;
        List<String> members;
        List<String> officers;
        int coreTerritory;
        List<Integer> territories;
        
        // Diplomatic relations
        Map<String, String> relations; // town name -> relation type
        /**
         * Map from town name to the stored request timestamp.
         */
        Map<String, Long> pendingRelationRequests; // town name -> timestamp
        List<Integer> capturedTerritories;
        
        // Town spawn point
        JsonObject spawn;
        
        // PvP setting
        boolean pvpEnabled;
        /**
         * Balance is stored as a whole number, matching the int passed to setBalance on load.
         */
        int balance;
        double powerPenalty;
    }
}
