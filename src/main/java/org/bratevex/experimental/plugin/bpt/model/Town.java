/*
 * Holds a town's state: members and officers by player name, a random colour, owned territory ids
 * with per-territory costs, a power pool with a separate penalty, case-insensitive relations and
 * expiring relation requests, captured territory ids, a PvP flag, an integer balance and a spawn
 * location. Power and territory costs meet in getUsedPower and getAvailablePower, which weigh the
 * power total against the summed cost of owned territories. Relation keys are lowercased on every
 * access, and request entries are pruned lazily once their expiry time has passed.
 */
package org.bratevex.experimental.plugin.bpt.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.Location;

public class Town {
    public enum TownRelation {
        NEUTRAL,
        ALLY,
        ENEMY
    }

    private int id;
    private String name;
    private String leader;
    private List<String> members;
    private List<String> officers;
    private String color;
    /**
     * Zero until setCoreTerritory runs; that method also adds the id to territories but records no
     * cost for it.
     */
    private int coreTerritory;
    private List<Integer> territories;
    /**
     * Filled only by addTerritory; ids without an entry are charged 1.0 by getTerritoryCost.
     */
    private Map<Integer, Double> territoryCosts;
    private double power;
    private double maxPower;
    private double powerPenalty;
    /**
     * Epoch milliseconds of the last penalty change, reset both when a penalty is added and when
     * one is healed.
     */
    private long lastPenaltyHealTime;
    private Map<String, TownRelation> relations;
    private Map<String, Long> pendingRelationRequests;
    /**
     * Kept apart from territories, so adding an id here does not make ownsTerritory true or count
     * toward power use.
     */
    private List<Integer> capturedTerritories;
    private boolean pvpEnabled;
    /**
     * Whole currency units; removeBalance only deducts when enough is held, while setBalance and
     * addBalance store whatever they are given.
     */
    private int balance;
    private Location spawnLocation;

    public Town(int id, String name, String leader) {
        this.id = id;
        this.name = name;
        this.leader = leader;
        this.members = new ArrayList<>();
        this.officers = new ArrayList<>();
        this.color = generateRandomColor();
        this.coreTerritory = 0;
        this.territories = new ArrayList<>();
        this.territoryCosts = new HashMap<>();
        this.power = 0.0;
        this.maxPower = 0.0;
        this.powerPenalty = 0.0;
        this.lastPenaltyHealTime = System.currentTimeMillis();
        this.relations = new HashMap<>();
        this.pendingRelationRequests = new HashMap<>();
        this.capturedTerritories = new ArrayList<>();
        // PvP starts enabled, and spawnLocation stays null until setSpawnLocation is called.
        this.pvpEnabled = true;
        this.balance = 0;
    }

    private String generateRandomColor() {
        Random random = new Random();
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

    public List<String> getMembers() {
        return members;
    }

    public List<String> getOfficers() {
        return officers;
    }

    public String getColor() {
        return color;
    }

    public int getCoreTerritory() {
        return coreTerritory;
    }

    public void setCoreTerritory(int territoryId) {
        this.coreTerritory = territoryId;
        // Putting the core in territories makes ownsTerritory and getUsedPower include it, at the
        // default cost of 1.0, since no cost is recorded here.
        if (!territories.contains(territoryId)) {
            territories.add(territoryId);
        }
    }

    public List<Integer> getTerritories() {
        return territories;
    }

    public void addTerritory(int territoryId, double cost) {
        // A territory already owned keeps its first recorded cost; calling again with a new cost
        // changes nothing.
        if (!territories.contains(territoryId)) {
            territories.add(territoryId);
            territoryCosts.put(territoryId, cost);
        }
    }

    public void removeTerritory(int territoryId) {
        // Integer.valueOf forces List.remove(Object); a plain int would remove by index, so with
        // [7, 3] remove(3) would throw instead of deleting territory 3.
        territories.remove(Integer.valueOf(territoryId));
        territoryCosts.remove(Integer.valueOf(territoryId));
    }

    public boolean ownsTerritory(int territoryId) {
        return territories.contains(territoryId);
    }

    public void setLeader(String leader) {
        this.leader = leader;
    }

    public void addMember(String player) {
        if (!members.contains(player)) {
            members.add(player);
        }
    }

    public void removeMember(String player) {
        members.remove(player);
        officers.remove(player);
    }

    public void addOfficer(String player) {
        // Officers must already be members, and removeMember below drops the officer entry as
        // well.
        if (!officers.contains(player) && members.contains(player)) {
            officers.add(player);
        }
    }

    public void removeOfficer(String player) {
        officers.remove(player);
    }

    public double getPower() {
        return power;
    }

    public void setPower(double power) {
        // Sets both values, so any earlier gap between power and maxPower is discarded.
        this.power = power;
        this.maxPower = power;
    }

    public void addPower(double amount) {
        this.power += amount;
        this.maxPower += amount;
    }

    public void removePower(double amount) {
        // Both are floored at zero: with power 3 and amount 5, power becomes 0, not -2.
        this.power = Math.max(0, this.power - amount);
        this.maxPower = Math.max(0, this.maxPower - amount);
    }

    public double getMaxPower() {
        // Example: maxPower 20 with penalty 5 gives 15; the result is not floored, so a penalty
        // above maxPower yields a negative number.
        return maxPower - powerPenalty;
    }

    public double getPowerPenalty() {
        return powerPenalty;
    }

    public boolean hasPowerPenalty() {
        return powerPenalty > 0;
    }

    public void addPowerPenalty(double penalty) {
        this.powerPenalty += penalty;
        this.lastPenaltyHealTime = System.currentTimeMillis();
    }

    public void healPowerPenalty(double amount) {
        // Floored at zero, so healing 4 off a penalty of 3 leaves 0; the heal time is updated even
        // when there was nothing to heal.
        this.powerPenalty = Math.max(0, this.powerPenalty - amount);
        this.lastPenaltyHealTime = System.currentTimeMillis();
    }

    public long getLastPenaltyHealTime() {
        return lastPenaltyHealTime;
    }

    public double getTerritoryCost(int territoryId) {
        return territoryCosts.getOrDefault(territoryId, 1.0);
    }

    public double getUsedPower() {
        // Sums getTerritoryCost over owned ids: territory 3 at cost 2.5 plus core 7 with no stored
        // cost (1.0) gives 3.5.
        return territories.stream().mapToDouble(this::getTerritoryCost).sum();
    }

    public double getAvailablePower() {
        // Uses power rather than getMaxPower, so the penalty does not lower this figure; power 10
        // with 3.5 used gives 6.5, and any shortfall reports 0.
        return Math.max(0, power - getUsedPower());
    }

    public void initializeRelations() {
        if (relations == null) {
            relations = new HashMap<>();
        }
    }

    public void initializePendingRequests() {
        if (pendingRelationRequests == null) {
            pendingRelationRequests = new HashMap<>();
        }
    }

    public Map<String, TownRelation> getRelations() {
        if (relations == null) {
            initializeRelations();
        }
        return relations;
    }

    public Map<String, Long> getPendingRelationRequests() {
        if (pendingRelationRequests == null) {
            initializePendingRequests();
        }
        
        // Expired entries are removed from the stored map itself before it is returned; an entry
        // expiring at exactly the current millisecond survives.
        pendingRelationRequests.entrySet().removeIf(entry -> 
            System.currentTimeMillis() > entry.getValue()
        );
        return pendingRelationRequests;
    }

    public void setRelation(String townName, TownRelation relation) {
        if (relations == null) {
            initializeRelations();
        }
        relations.put(townName.toLowerCase(), relation);
    }

    public TownRelation getRelation(String townName) {
        if (relations == null) {
            initializeRelations();
        }
        return relations.getOrDefault(townName.toLowerCase(), TownRelation.NEUTRAL);
    }

    public void addRelationRequest(String townName, long expiryTime) {
        if (pendingRelationRequests == null) {
            initializePendingRequests();
        }
        pendingRelationRequests.put(townName.toLowerCase(), expiryTime);
    }

    public void removeRelationRequest(String townName) {
        if (pendingRelationRequests == null) {
            initializePendingRequests();
        }
        pendingRelationRequests.remove(townName.toLowerCase());
    }

    public boolean hasRelationRequest(String townName) {
        if (pendingRelationRequests == null) {
            initializePendingRequests();
        }
        
        String key = townName.toLowerCase();
        if (!pendingRelationRequests.containsKey(key)) {
            return false;
        }
        
        // A request found to be expired is deleted here, so this one call both checks and cleans
        // up.
        if (System.currentTimeMillis() > pendingRelationRequests.get(key)) {
            pendingRelationRequests.remove(key);
            return false;
        }
        
        return true;
    }

    public List<Integer> getCapturedTerritories() {
        return capturedTerritories;
    }

    public void addCapturedTerritory(int territoryId) {
        if (!this.capturedTerritories.contains(territoryId)) {
            this.capturedTerritories.add(territoryId);
        }
    }

    public void removeCapturedTerritory(int territoryId) {
        this.capturedTerritories.remove(Integer.valueOf(territoryId));
    }

    public boolean hasCapturedTerritory(int territoryId) {
        return this.capturedTerritories.contains(territoryId);
    }

    public boolean isPvpEnabled() {
        return pvpEnabled;
    }

    public void setPvpEnabled(boolean enabled) {
        this.pvpEnabled = enabled;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void addBalance(int amount) {
        this.balance += amount;
    }

    public boolean removeBalance(int amount) {
        // Example: with balance 50, removing 80 returns false and leaves 50, while removing 50
        // succeeds and leaves 0.
        if (this.balance >= amount) {
            this.balance -= amount;
            return true;
        }
        return false;
    }

    public double calculateUpkeep() {
        // Computes the same sum as getUsedPower, so upkeep equals the power spent on owned
        // territories.
        return territories.stream()
            .mapToDouble(this::getTerritoryCost)
            .sum();
    }

    public Location getSpawnLocation() {
        return spawnLocation;
    }

    public void setSpawnLocation(Location location) {
        this.spawnLocation = location;
    }
}
