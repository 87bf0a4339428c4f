/*
 * Describes a named plot made of chunk locations within one town, with a creator and a set of
 * extra players allowed to use it; access goes to the creator or to anyone in that set.
 */
package org.bratevex.experimental.plugin.bpt.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Plot {
    private int id;
    private String name;
    private String creator;
    private Set<String> allowedPlayers;
    /**
     * A list, so the same chunk can be added twice; contains and remove rely on ChunkLocation's
     * equality, and remove drops only the first match.
     */
    private List<ChunkLocation> chunks;
    private int townId;

    public Plot(int id, String name, String creator, int townId) {
        this.id = id;
        this.name = name;
        this.creator = creator;
        this.townId = townId;
        this.allowedPlayers = new HashSet<>();
        this.chunks = new ArrayList<>();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCreator() {
        return creator;
    }

    public int getTownId() {
        return townId;
    }

    public void addChunk(ChunkLocation chunk) {
        this.chunks.add(chunk);
    }

    public void removeChunk(ChunkLocation chunk) {
        this.chunks.remove(chunk);
    }

    public List<ChunkLocation> getChunks() {
        return chunks;
    }

    public boolean containsChunk(ChunkLocation chunk) {
        return this.chunks.contains(chunk);
    }

    public void allowPlayer(String playerName) {
        this.allowedPlayers.add(playerName);
    }

    public void denyPlayer(String playerName) {
        this.allowedPlayers.remove(playerName);
    }

    public boolean isPlayerAllowed(String playerName) {
        // The creator always passes without being in allowedPlayers, so denyPlayer cannot shut the
        // creator out.
        return creator.equals(playerName) || allowedPlayers.contains(playerName);
    }
}
