package org.bratevex.experimental.plugin.bpt.manager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.World;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.model.ChunkLocation;
import org.bratevex.experimental.plugin.bpt.model.Territory;

/**
 * Holds the territories loaded from world.json and looks them up by id or by chunk.
 */
public class TerritoryManager {
    private final BurlanProTowny plugin;
    private final File dataFile;
    private final Gson gson;
    private final Map<Integer, Territory> territories;
    private final Map<String, Integer> chunkToTerritory;
    
    public TerritoryManager(BurlanProTowny plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "world.json");
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.territories = new HashMap<>();
        this.chunkToTerritory = new HashMap<>();
        
        loadData();
    }
    
    /**
     * If world.json is missing, this returns before the maps are cleared, so a reload keeps
     * whatever was loaded before.
     */
    public void loadData() {
        if (!dataFile.exists()) {
            plugin.getLogger().warning("world.json not found! Please add a valid world.json file.");
            return;
        }
        
        try (Reader reader = new FileReader(dataFile)) {
            TerritoryData data = gson.fromJson(reader, TerritoryData.class);
            
            // The maps are cleared only after the file has parsed. A read or parse error leaves
            // the previous territories in place.
            territories.clear();
            chunkToTerritory.clear();
            
            if (data != null && data.territories != null) {
                World world = plugin.getServer().getWorlds().get(0);
                
                for (TerritoryJson territoryJson : data.territories) {
                    loadTerritory(territoryJson);
                }
            }
            
        } catch (IOException | JsonParseException e) {
            plugin.getLogger().severe("Failed to load territory data: " + e.getMessage());
        }
    }
    
    /**
     * Builds one Territory from its JSON entry. The chunks list must be present. Resources and
     * neighbors may be absent and then become empty.
     */
    private void loadTerritory(TerritoryJson territoryJson) {
        int id = territoryJson.id;
        World world = plugin.getServer().getWorlds().get(0); // Assume main world
        
        // The JSON core "y" value is used as the Z coordinate, and the height is fixed at 64.
        Location core = new Location(world, territoryJson.core.x, 64, territoryJson.core.y);
        ChunkLocation coreChunk = new ChunkLocation(territoryJson.coreChunk.x, territoryJson.coreChunk.z);
        Set<String> chunks = new HashSet<>(territoryJson.chunks);
        double cost = territoryJson.cost;
        List<String> resources = territoryJson.resources != null ? 
                new ArrayList<>(territoryJson.resources) : new ArrayList<>();
        
        Territory territory = new Territory(id, core, coreChunk, chunks, cost, resources);
        
        // A later entry with the same id replaces the earlier one in this map.
        territories.put(id, territory);
        
        // Add neighbor references
        if (territoryJson.neighbors != null) {
            for (int neighborId : territoryJson.neighbors) {
                territory.addNeighbor(neighborId);
            }
        }
        
        // Add chunk mappings
        for (String chunk : chunks) {
            // If two territories list the same chunk key, the one loaded last is the one mapped
            // here.
            chunkToTerritory.put(chunk, id);
        }
    }
    
    public Optional<Territory> getTerritoryById(int id) {
        return Optional.ofNullable(territories.get(id));
    }
    
    /**
     * Scans every territory instead of using chunkToTerritory. If chunks overlap, the result
     * depends on HashMap iteration order.
     */
    public Optional<Territory> getTerritoryByChunk(ChunkLocation chunk) {
        return territories.values().stream()
            .filter(territory -> territory.containsChunk(chunk))
            .findFirst();
    }
    
    public Optional<Territory> getTerritoryByChunk(String chunkCoords) {
        return territories.values().stream()
            .filter(territory -> territory.containsChunk(chunkCoords))
            .findFirst();
    }
    
    public double getTerritoryCost(int territoryId) {
        Territory territory = territories.get(territoryId);
        // An unknown id falls back to a cost of 1.0, so towns can still load territories missing
        // from world.json.
        return territory != null ? territory.getCost() : 1.0;
    }
    
    public Collection<Territory> getAllTerritories() {
        // This is the live map view, not a copy. It changes on the next load.
        return territories.values();
    }
    
    public void uploadToDynmap() {
        plugin.getFileUtils().copyToDynmapWeb("world.json", "world.json", "burlan");
    }
    
    // JSON data classes
    private static class TerritoryData {
        String version;
        List<TerritoryJson> territories;
    }
    
    private static class TerritoryJson {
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
        double x;
        /**
         * Holds the horizontal Z value, as read in loadTerritory.
         */
        double y;
        
        CoreLocation(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }
    
    private static class ChunkJson {
        int x;
        int z;
        
        ChunkJson(int x, int z) {
            this.x = x;
            this.z = z;
        }
    }
}
