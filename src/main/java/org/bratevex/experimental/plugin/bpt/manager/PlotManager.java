package org.bratevex.experimental.plugin.bpt.manager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;

import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.model.ChunkLocation;
import org.bratevex.experimental.plugin.bpt.model.Plot;
import org.bratevex.experimental.plugin.bpt.model.Town;

/**
 * Manages town plots (dynamic land allocation within towns)
 */
public class PlotManager {
    private final BurlanProTowny plugin;
    private final File plotFile;
    private final Gson gson;
    /**
     * Plots keyed by id. Every mutating method below ends in saveData, so the file always mirrors
     * this map.
     */
    private final Map<Integer, Plot> plots;
    /**
     * Only ever grows. Deleted ids are not handed out again while the server runs.
     */
    private int nextPlotId = 1;
    
    public PlotManager(BurlanProTowny plugin) {
        this.plugin = plugin;
        this.plotFile = new File(plugin.getDataFolder(), "plots.json");
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.plots = new HashMap<>();
        loadData();
    }
    
    /**
     * A missing file is written out empty at once, so the next start reads an existing file. A
     * null parse or a missing list leaves the map empty.
     */
    private void loadData() {
        if (!plotFile.exists()) {
            saveData();
            return;
        }
        
        try (Reader reader = new FileReader(plotFile)) {
            // Gson returns null for an empty file, hence the null check below.
            PlotData data = gson.fromJson(reader, PlotData.class);
            if (data != null && data.plots != null) {
                for (Plot plot : data.plots) {
                    plots.put(plot.getId(), plot);
                    // Raised past the highest loaded id whatever the order. Ids 3, 7, 5 give
                    // nextPlotId 8.
                    if (plot.getId() >= nextPlotId) {
                        nextPlotId = plot.getId() + 1;
                    }
                }
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to load plot data: " + e.getMessage());
        }
    }
    
    /**
     * Rewrites the whole file from memory on every call. The folder is created first because
     * FileWriter fails when the parent directory is missing.
     */
    public void saveData() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        
        try (Writer writer = new FileWriter(plotFile)) {
            PlotData data = new PlotData();
            // File order follows HashMap iteration, not id order.
            data.plots = new ArrayList<>(plots.values());
            
            gson.toJson(data, writer);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save plot data: " + e.getMessage());
        }
    }
    
    /**
     * Create a new plot in a town
     */
    public Plot createPlot(String name, String creator, Town town, ChunkLocation chunk) {
        // Check if chunk is already in a plot
        if (getPlotByChunk(chunk).isPresent()) {
            // A chunk already held by any plot, in any town, is refused.
            return null;
        }
        
        // Check if plot name is unique in town
        if (plots.values().stream().anyMatch(p -> 
                p.getTownId() == town.getId() && p.getName().equalsIgnoreCase(name))) {
            // Names are unique per town, ignoring case. Two towns may both have a plot with the
            // same name.
            return null;
        }
        
        // The id is taken only after both checks pass, so refused requests do not skip ids.
        Plot plot = new Plot(nextPlotId++, name, creator, town.getId());
        plot.addChunk(chunk);
        plots.put(plot.getId(), plot);
        saveData();
        return plot;
    }
    
    /**
     * Add a chunk to an existing plot
     */
    public boolean addChunkToPlot(Plot plot, ChunkLocation chunk) {
        // Check if chunk is already in a plot
        if (getPlotByChunk(chunk).isPresent()) {
            // Only ownership is checked here. Adjacency is enforced by extendPlot alone.
            return false;
        }
        
        plot.addChunk(chunk);
        saveData();
        return true;
    }
    
    /**
     * Get a plot by chunk location
     */
    public Optional<Plot> getPlotByChunk(ChunkLocation chunk) {
        // Scans every plot's chunks. The add paths here refuse owned chunks, so at most one plot
        // should match.
        return plots.values().stream()
                .filter(plot -> plot.containsChunk(chunk))
                .findFirst();
    }
    
    /**
     * Delete a plot
     */
    public void deletePlot(Plot plot) {
        plots.remove(plot.getId());
        saveData();
    }
    
    /**
     * Set plot permission for a player
     */
    public boolean setPermission(Plot plot, String playerName, boolean allow) {
        // Always reports success.
        if (allow) {
            plot.allowPlayer(playerName);
        } else {
            plot.denyPlayer(playerName);
        }
        saveData();
        return true;
    }
    
    /**
     * Get a plot by name and town
     */
    public Optional<Plot> getPlotByName(String name, int townId) {
        return plots.values().stream()
                .filter(p -> p.getTownId() == townId && p.getName().equalsIgnoreCase(name))
                .findFirst();
    }

    /**
     * Check if a chunk is adjacent to any chunk in the plot
     */
    private boolean isChunkAdjacent(ChunkLocation chunk, Plot plot) {
        // Edge-sharing neighbours only. (2,3) touches (1,3), (3,3), (2,2) and (2,4), but not the
        // diagonal (3,4). A chunk is not adjacent to itself.
        return plot.getChunks().stream().anyMatch(position -> 
            (Math.abs(position.getX() - chunk.getX()) == 1 && position.getZ() == chunk.getZ()) ||
            (Math.abs(position.getZ() - chunk.getZ()) == 1 && position.getX() == chunk.getX())
        );
    }

    /**
     * Extend a plot to include an adjacent chunk
     * @return true if successful, false if chunk is already owned or not adjacent
     */
    public boolean extendPlot(Plot plot, ChunkLocation chunk) {
        // Check if chunk is already owned by any plot
        if (getPlotByChunk(chunk).isPresent()) {
            // The ownership test runs first, so a chunk already in this same plot is also refused.
            return false;
        }

        // Check if chunk is adjacent to the plot
        if (!isChunkAdjacent(chunk, plot)) {
            return false;
        }

        // Add the chunk to the plot
        plot.addChunk(chunk);
        saveData();
        return true;
    }

    /**
     * Get all plots
     */
    public Map<Integer, Plot> getPlots() {
        // This is the live map. Changes made through it are not saved until some other call runs
        // saveData.
        return plots;
    }

    /**
     * Attempt to remove a chunk from a plot (d-extend)
     * @return true if successful, false if the plot would become disconnected
     */
    public boolean dextendPlot(Plot plot, ChunkLocation chunk) {
        // Check if chunk is actually part of the plot
        if (!plot.containsChunk(chunk)) {
            return false;
        }

        // Don't allow removing the last chunk
        if (plot.getChunks().size() <= 1) {
            // A plot cannot be shrunk to nothing. Deleting it is the only way to empty it.
            return false;
        }

        // Temporarily remove the chunk
        plot.removeChunk(chunk);

        // Check if plot would still be connected
        boolean connected = isPlotConnected(plot);

        // Example: in the row (0,0), (1,0), (2,0), removing (1,0) leaves two chunks with no shared
        // edge. The search reaches 1 of 2, so the chunk is put back and nothing is saved.
        if (!connected) {
            // Add the chunk back if removal would disconnect the plot
            plot.addChunk(chunk);
            return false;
        }

        saveData();
        return true;
    }

    /**
     * Check if all chunks in a plot are connected to each other
     */
    private boolean isPlotConnected(Plot plot) {
        // Not reachable from dextendPlot, which keeps at least one chunk.
        if (plot.getChunks().isEmpty()) {
            return true; // Empty plot is technically connected
        }

        // Use BFS to check connectivity
        Set<ChunkLocation> visited = new HashSet<>();
        Queue<ChunkLocation> queue = new LinkedList<>();
        ChunkLocation start = plot.getChunks().get(0);
        
        queue.add(start);
        visited.add(start);

        // Each dequeued chunk scans the whole plot, so the cost is about n² adjacency tests for n
        // chunks.
        while (!queue.isEmpty()) {
            ChunkLocation current = queue.poll();
            
            // Check all plot chunks for connectivity
            for (ChunkLocation chunk : plot.getChunks()) {
                if (!visited.contains(chunk) && isChunkAdjacent(chunk, current)) {
                    queue.add(chunk);
                    visited.add(chunk);
                }
            }
        }

        // All chunks must be visited for the plot to be connected
        return visited.size() == plot.getChunks().size();
    }

    /**
     * Check if two chunks are adjacent
     */
    private boolean isChunkAdjacent(ChunkLocation chunk1, ChunkLocation chunk2) {
        // Same four-neighbour rule as the plot overload above.
        return (Math.abs(chunk1.getX() - chunk2.getX()) == 1 && chunk1.getZ() == chunk2.getZ()) ||
                (Math.abs(chunk1.getZ() - chunk2.getZ()) == 1 && chunk1.getX() == chunk2.getX());
    }

    /**
     * Visualize plot chunks with particles for a player
     */
    public void visualizePlot(Plot plot, Player player) {
        World world = player.getWorld();
        for (ChunkLocation chunkLoc : plot.getChunks()) {
            // Get chunk boundaries
            int startX = chunkLoc.getX() * 16;
            int startZ = chunkLoc.getZ() * 16;
            // Block bounds of the chunk. endX is the first block of the next chunk, so the line
            // sits on the shared border. Chunk x = -2 gives startX -32 and endX -16.
            int endX = startX + 16;
            int endZ = startZ + 16;
            
            // Show particles along chunk boundaries at player's y level
            int y = player.getLocation().getBlockY();

            // Draw vertical lines at corners
            for (int yOffset = -3; yOffset <= 3; yOffset++) {
                // Corner pillars
                spawnParticle(world, startX, y + yOffset, startZ);
                // Each chunk costs 4×7 + 4×17 = 96 particles. Corners are drawn more than once,
                // and shared edges are drawn by both chunks.
                spawnParticle(world, endX, y + yOffset, startZ);
                spawnParticle(world, startX, y + yOffset, endZ);
                spawnParticle(world, endX, y + yOffset, endZ);
            }
            
            // Draw horizontal lines along edges
            for (int x = startX; x <= endX; x++) {
                spawnParticle(world, x, y, startZ);
                spawnParticle(world, x, y, endZ);
            }
            
            for (int z = startZ; z <= endZ; z++) {
                spawnParticle(world, startX, y, z);
                spawnParticle(world, endX, y, z);
            }
        }
    }

    private void spawnParticle(World world, int x, int y, int z) {
        // The +0.5 puts the particle at the block centre. A count of 1 with zero offset and speed
        // keeps it on that exact point.
        world.spawnParticle(Particle.END_ROD, 
            x + 0.5, y + 0.5, z + 0.5, 
            1, 0.0, 0.0, 0.0, 0.0);
    }
    
    /**
     * Wrapper so the JSON top level is an object holding a "plots" array.
     */
    private static class PlotData {
        List<Plot> plots;
    }
}
