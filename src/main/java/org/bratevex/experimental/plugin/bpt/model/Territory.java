/*
 * Represents a territory by id with a core location and core chunk, a set of chunk keys held as
 * strings, neighbouring territory ids, a cost and a list of resource names. Chunk membership is
 * tested against the string keys, and ChunkLocation arguments are turned into keys through
 * toString.
 */
package org.bratevex.experimental.plugin.bpt.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;

public class Territory {
    private int id;
    private Location core;
    private ChunkLocation coreChunk;
    private Set<String> chunks;
    private Set<Integer> neighbors;
    private double cost;
    private List<String> resources;

    public Territory(int id, Location core, ChunkLocation coreChunk, Set<String> chunks, double cost, List<String> resources) {
        this.id = id;
        this.core = core;
        this.coreChunk = coreChunk;
        // The caller's set is kept as given rather than copied, so addChunk writes into that same
        // set, whereas resources are copied and a null list becomes empty.
        this.chunks = chunks;
        this.neighbors = new HashSet<>();
        this.cost = cost;
        this.resources = resources != null ? new ArrayList<>(resources) : new ArrayList<>();
    }

    public int getId() {
        return id;
    }

    public Location getCore() {
        return core;
    }

    public ChunkLocation getCoreChunk() {
        return coreChunk;
    }

    public Set<String> getChunks() {
        return chunks;
    }

    public Set<Integer> getNeighbors() {
        return neighbors;
    }

    public void addChunk(String chunk) {
        chunks.add(chunk);
    }

    public void addNeighbor(int territoryId) {
        neighbors.add(territoryId);
    }

    public boolean isNeighbor(int territoryId) {
        return neighbors.contains(territoryId);
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public List<String> getResources() {
        return resources;
    }

    public boolean containsChunk(String chunkCoords) {
        return chunks.contains(chunkCoords);
    }

    public boolean containsChunk(ChunkLocation chunk) {
        // Matches only if ChunkLocation.toString yields the same text format as the keys stored in
        // chunks.
        return containsChunk(chunk.toString());
    }
}
