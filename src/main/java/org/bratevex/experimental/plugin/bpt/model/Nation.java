/*
 * Holds a nation as a group of towns identified by name: a leader town, member and officer town
 * lists, a random display colour, a relation map to other nations and a map of pending relation
 * requests with expiry times. Relation and request keys are lowercased on every write and read, so
 * lookups ignore case. Expired request entries are dropped lazily, when the whole map is fetched
 * through its getter or when a single name is checked.
 */
package org.bratevex.experimental.plugin.bpt.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Nation {
    public enum NationRelation {
        NEUTRAL,
        ALLY,
        ENEMY
    }

    private int id;
    private String name;
    private String leader;
    /**
     * Town names in join order; addMember keeps duplicates out, and the leader town is not added
     * here automatically.
     */
    private List<String> members;
    /**
     * Filled through addOfficer only with towns already in members, and removeMember strips the
     * officer entry too, so the two lists stay in step.
     */
    private List<String> officers;
    private String color;
    private Map<String, NationRelation> relations;
    /**
     * Maps a lowercased nation name to the epoch-millisecond time after which the request lapses.
     */
    private Map<String, Long> pendingRelationRequests;

    public Nation(int id, String name, String leaderTown) {
        this.id = id;
        this.name = name;
        this.leader = leaderTown;
        this.members = new ArrayList<>();
        this.officers = new ArrayList<>();
        this.color = generateRandomColor();
        this.relations = new HashMap<>();
        this.pendingRelationRequests = new HashMap<>();
    }

    private String generateRandomColor() {
        Random random = new Random();
        // nextInt(0x1000000) yields 0 to 0xFFFFFF and %06x pads to six lowercase hex digits, so
        // 255 becomes "#0000ff".
        return String.format("#%06x", random.nextInt(0x1000000));
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLeader() {
        return leader;
    }

    /**
     * Returns the stored list itself, so edits made through it skip the duplicate and officer
     * checks in addMember and addOfficer.
     */
    public List<String> getMembers() {
        return members;
    }

    public List<String> getOfficers() {
        return officers;
    }

    public String getColor() {
        return color;
    }

    public void setLeader(String leaderTown) {
        this.leader = leaderTown;
    }

    public void addMember(String townName) {
        if (!members.contains(townName)) {
            members.add(townName);
        }
    }

    public void removeMember(String townName) {
        members.remove(townName);
        officers.remove(townName);
    }

    public void addOfficer(String townName) {
        // A town that is not yet a member is ignored, so addMember must come first.
        if (!officers.contains(townName) && members.contains(townName)) {
            officers.add(townName);
        }
    }

    public void removeOfficer(String townName) {
        officers.remove(townName);
    }

    // Initialize relations map if it's null
    public void initializeRelations() {
        // The constructor fills both maps, so this guard only acts if the field has become null
        // some other way.
        if (relations == null) {
            relations = new HashMap<>();
        }
    }

    // Initialize pending requests map if it's null
    public void initializePendingRequests() {
        if (pendingRelationRequests == null) {
            pendingRelationRequests = new HashMap<>();
        }
    }

    // Relation methods
    public Map<String, NationRelation> getRelations() {
        // Initialize if null
        if (relations == null) {
            initializeRelations();
        }
        return relations;
    }

    /**
     * Prunes expired entries from the stored map itself before returning it; an entry expiring at
     * exactly the current millisecond is kept, since only a strictly later time counts as expired.
     */
    public Map<String, Long> getPendingRelationRequests() {
        // Initialize if null
        if (pendingRelationRequests == null) {
            initializePendingRequests();
        }
        
        // Clean up expired requests
        pendingRelationRequests.entrySet().removeIf(entry -> System.currentTimeMillis() > entry.getValue());
        return pendingRelationRequests;
    }

    public void setRelation(String nationName, NationRelation relation) {
        // Initialize if null
        if (relations == null) {
            initializeRelations();
        }
        // Lowercasing makes "Avalon" and "avalon" share one entry; a null name throws
        // NullPointerException before anything is stored.
        relations.put(nationName.toLowerCase(), relation);
    }

    public NationRelation getRelation(String nationName) {
        // Initialize if null
        if (relations == null) {
            initializeRelations();
        }
        // Nations with no stored entry read as NEUTRAL, so an explicit NEUTRAL and no entry look
        // the same to callers.
        return relations.getOrDefault(nationName.toLowerCase(), NationRelation.NEUTRAL);
    }

    public void addRelationRequest(String nationName, long expiryTime) {
        // Initialize if null
        if (pendingRelationRequests == null) {
            initializePendingRequests();
        }
        // A repeat request for the same nation overwrites the earlier expiry instead of adding a
        // second entry.
        pendingRelationRequests.put(nationName.toLowerCase(), expiryTime);
    }

    public void removeRelationRequest(String nationName) {
        // Initialize if null
        if (pendingRelationRequests == null) {
            initializePendingRequests();
        }
        pendingRelationRequests.remove(nationName.toLowerCase());
    }

    public boolean hasRelationRequest(String nationName) {
        // Initialize if null
        if (pendingRelationRequests == null) {
            initializePendingRequests();
        }
        
        String key = nationName.toLowerCase();
        if (!pendingRelationRequests.containsKey(key)) {
            return false;
        }
        
        // Check if the request has expired
        if (System.currentTimeMillis() > pendingRelationRequests.get(key)) {
            // A lapsed request is deleted here as well, so it reads as absent even if
            // getPendingRelationRequests has not run since it expired.
            pendingRelationRequests.remove(key);
            return false;
        }
        
        return true;
    }
}
