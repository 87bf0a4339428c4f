/*
 * Reads port regions from port_regions.json into memory and answers lookups by id or by chunk. No
 * code in this manager writes the file. If it is missing, a warning is logged and the manager
 * stays empty. Each region becomes a Territory in the server's first world, and its chunk strings
 * are also indexed into a map from chunk to region.
 */
package org.bratevex.experimental.plugin.bpt.manager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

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

public class PortRegionManager {
    private final BurlanProTowny plugin;
    private final File dataFile;
    private final Gson gson;
    private final Map<Integer, Territory> portRegions;
    /**
     * Filled on load from each region's chunk strings; the chunk lookups below search the regions
     * directly and do not use this map.
     */
    private final Map<String, Integer> chunkToPortRegion; // chunk key -> portRegionId

    public PortRegionManager(BurlanProTowny plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "port_regions.json");
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.portRegions = new HashMap<>();
        this.chunkToPortRegion = new HashMap<>();
        loadData();
    }

    public void loadData() {
        if (!dataFile.exists()) {
            plugin.getLogger().warning("port_regions.json not found! Port functionality will be disabled.");
            // Returns with empty maps, so every lookup gives an empty Optional and
            // getAllPortRegions gives an empty collection.
            return;
        }

        try (Reader reader = new FileReader(dataFile)) {
            PortRegionData data = gson.fromJson(reader, PortRegionData.class);
            // Cleared after parsing, so calling loadData again replaces the regions instead of
            // adding to them.
            portRegions.clear();
            chunkToPortRegion.clear();
            
            if (data != null && data.territories != null) {
                World world = plugin.getServer().getWorlds().get(0); // Get main world
                for (PortRegionJson regionJson : data.territories) {
                    loadPortRegion(regionJson);
                }
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to load port region data: " + e.getMessage());
        }
    }

    private void loadPortRegion(PortRegionJson regionJson) {
        int id = regionJson.id;
        
        // Create Location objects
        World world = plugin.getServer().getWorlds().get(0); // Get main world
        // The stored core is a two-value point whose y becomes the Z coordinate, with the height
        // fixed at 64.
        Location core = new Location(world, regionJson.core.x, 64, regionJson.core.y);
        ChunkLocation coreChunk = new ChunkLocation(regionJson.coreChunk.x, regionJson.coreChunk.z);
        
        // Create Set of chunk strings
        Set<String> chunks = new HashSet<>(regionJson.chunks);
        
        // Create port region using the Territory constructor
        Territory portRegion = new Territory(id, core, coreChunk, chunks, 0.0, new ArrayList<>());
        // The last two Territory arguments are always 0.0 and an empty list.
        portRegions.put(id, portRegion);
        
        // Map chunks to port region
        for (String chunk : chunks) {
            // If two regions list the same chunk string, the one later in the file keeps this
            // entry.
            chunkToPortRegion.put(chunk, id);
        }
    }

    public Optional<Territory> getPortRegionById(int id) {
        return Optional.ofNullable(portRegions.get(id));
    }

    public Optional<Territory> getPortRegionByChunk(ChunkLocation chunk) {
        // Linear scan; if regions overlap, the one returned is the first in HashMap order, which
        // is not fixed.
        return portRegions.values().stream()
                .filter(region -> region.containsChunk(chunk))
                .findFirst();
    }

    public Optional<Territory> getPortRegionByChunk(String chunkCoords) {
        // The same scan, but matched against the chunk's string form, so callers need no
        // ChunkLocation.
        return portRegions.values().stream()
                .filter(region -> region.containsChunk(chunkCoords))
                .findFirst();
    }

    public Collection<Territory> getAllPortRegions() {
        // Returns the live values view of the map, so it reflects a later reload.
        return portRegions.values();
    }

    private static class PortRegionData {
        String version;
        List<PortRegionJson> territories;
    }

    private static class PortRegionJson {
        int id;
        String name;
        CoreLocation core;
        ChunkJson coreChunk;
        List<String> chunks;
        List<Integer> neighbors;
    }

    /**
     * A two-value point; loadPortRegion turns x and y into world X and Z.
     */
    private static class CoreLocation {
        double x, y;
    }

    private static class ChunkJson {
        int x, z;
    }
}
