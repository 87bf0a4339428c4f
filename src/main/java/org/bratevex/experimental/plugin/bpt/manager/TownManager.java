package org.bratevex.experimental.plugin.bpt.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.model.ChunkLocation;
import org.bratevex.experimental.plugin.bpt.model.Territory;
import org.bratevex.experimental.plugin.bpt.model.Town;
import org.bratevex.experimental.plugin.bpt.utils.ChatUtils;

/**
 * Handles town creation, deletion, membership, officers, territory claims and PvP toggling, and
 * saves through TownDataManager. Cooldowns are kept only in memory and start empty after a
 * restart.
 */
public class TownManager {
    private final BurlanProTowny plugin;
    private final TownDataManager dataManager;
    /**
     * Set to one above the highest loaded ID and only ever increased. For example, loaded IDs 1
     * and 4 give 5.
     */
    private int nextTownId = 1;
    private final Map<UUID, Long> townCreationCooldowns = new HashMap<>();
    private final Map<String, Long> pvpToggleCooldowns = new HashMap<>();

    public TownManager(BurlanProTowny plugin, TownDataManager dataManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        updateNextTownId();
    }

    public BurlanProTowny getPlugin() {
        return plugin;
    }

    private void updateNextTownId() {
        for (Town town : dataManager.getTowns().values()) {
            if (town.getId() >= nextTownId) {
                nextTownId = town.getId() + 1;
            }
        }
    }

    public boolean createTown(String name, Player leader) {
        // Check town creation cooldown
        long cooldownTime = plugin.getConfig().getLong("town.creation_cooldown", 3600) * 1000; // Convert to milliseconds
        // A missing entry counts as time 0, so a player's first creation is never blocked.
        long lastCreation = townCreationCooldowns.getOrDefault(leader.getUniqueId(), 0L);
        if (System.currentTimeMillis() - lastCreation < cooldownTime) {
            // For example, 754 seconds left is shown as 12 minutes and 34 seconds.
            long remainingTime = (lastCreation + cooldownTime - System.currentTimeMillis()) / 1000;
            leader.sendMessage(ChatUtils.error(String.format("You must wait %d minutes and %d seconds before creating another town!", 
                remainingTime / 60, remainingTime % 60)));
            return false;
        }

        // A duplicate name is rejected without a message to the player.
        if (dataManager.getTown(name) != null) {
            return false;
        }

        // Get the territory where the player is located
        ChunkLocation playerChunk = new ChunkLocation(leader.getLocation().getChunk().getX(), 
                                                    leader.getLocation().getChunk().getZ());
        Optional<Territory> territory = plugin.getTerritoryManager().getTerritoryByChunk(playerChunk);
        
        if (!territory.isPresent()) {
            return false; // Can't create town outside of a territory
        }

        // Check if player is in a town owned territory
        Territory currentTerritory = territory.get();
        // A town cannot be founded inside territory another town already owns.
        for (Town existingTown : getAllTowns()) {
            if (existingTown.ownsTerritory(currentTerritory.getId())) {
                return false; // Can't create town in another town's territory
            }
        }

        // The ID is used up only after every check has passed.
        Town town = new Town(nextTownId++, name, leader.getName());
        town.addMember(leader.getName()); // Add leader to members
        town.setCoreTerritory(currentTerritory.getId()); // Set as core territory
        
        // Set the initial town power from config
        double initialPower = plugin.getConfig().getDouble("power.town.initial_power", 10.0);
        // Starting power is the configured initial value plus the leader's power, e.g. 10 + 5 =
        // 15.
        town.setPower(initialPower);
        
        // Add leader's power to town
        double playerPower = plugin.getPlayerDataManager().getPower(leader.getName());
        town.addPower(playerPower);
        
        town.setSpawnLocation(leader.getLocation()); // Set spawn at leader's location
        dataManager.addTown(town);
        
        // Update minimap for the core territory
        plugin.getMinimapManager().updateTerritory(currentTerritory.getId());
        
        // Set cooldown for town creation
        townCreationCooldowns.put(leader.getUniqueId(), System.currentTimeMillis());
        
        return true;
    }

    public boolean claimTerritory(Town town, Territory territory) {
        // Check if territory is already owned by another town
        for (Town existingTown : getAllTowns()) {
            if (existingTown.ownsTerritory(territory.getId())) {
                return false; // Territory already owned by another town
            }
        }

        // A town without territories cannot claim
        if (town.getTerritories().isEmpty()) {
            return false; // First territory must be the core territory
        }

        // Check if territory is adjacent to any existing territory
        boolean isAdjacent = false;
        if (territory.getId() != town.getCoreTerritory()) { // Core territory is always valid
            for (int ownedTerritoryId : town.getTerritories()) {
                Optional<Territory> ownedTerritory = plugin.getTerritoryManager().getTerritoryById(ownedTerritoryId);
                if (ownedTerritory.isPresent()) {
                    // Adjacency comes from the target's neighbour list. Owned IDs that the
                    // territory manager no longer knows do not count.
                    if (territory.isNeighbor(ownedTerritory.get().getId())) {
                        isAdjacent = true;
                        break;
                    }
                }
            }
            if (!isAdjacent) {
                return false; // Territory doesn't share an edge with any owned territory
            }
        }

        // Check if territory is within available power range
        double territoryCost = territory.getCost();
        // For example, available power 12 cannot claim a territory costing 15. The cost is stored
        // with the claim and read back on transfer.
        if (town.getAvailablePower() < territoryCost) {
            return false; // Territory too expensive for available power
        }

        town.addTerritory(territory.getId(), territoryCost);
        dataManager.saveData();
        
        // Update minimap
        plugin.getMinimapManager().updateTerritory(territory.getId());
        
        return true;
    }

    public boolean deleteTown(String townName) {
        Town town = getTown(townName);
        if (town == null) {
            return false;
        }

        // Let the nation manager handle the town's deletion
        plugin.getNationManager().handleTownDeletion(townName);

        // Remove all ports for this town
        plugin.getPortManager().deleteTownPorts(townName);

        // Handle captured territories for this town
        for (Integer capturedTerritoryId : new ArrayList<>(town.getCapturedTerritories())) {
            // Find the original owner
            Town originalOwner = null;
            for (Town t : getAllTowns()) {
                if (t.ownsTerritory(capturedTerritoryId)) {
                    originalOwner = t;
                    break;
                }
            }
            // A capture is released here only when some town owns that territory.
            if (originalOwner != null) {
                town.removeCapturedTerritory(capturedTerritoryId);
            }
        }

        // Handle territories this town owns that are captured by other towns
        List<Integer> freedTerritories = new ArrayList<>(town.getTerritories());
        for (Integer territoryId : freedTerritories) {
            // Find if any other town has captured this territory
            Town capturingTown = null;
            for (Town t : getAllTowns()) {
                // Skips the town being deleted, matched by exact name.
                if (!t.getName().equals(townName) && t.hasCapturedTerritory(territoryId)) {
                    capturingTown = t;
                    break;
                }
            }
            if (capturingTown != null) {
                // Get territory cost before removing
                double territoryCost = town.getTerritoryCost(territoryId);
                
                // Remove from deleted town and add to capturing town
                town.removeTerritory(territoryId);
                capturingTown.addTerritory(territoryId, territoryCost);
                // The capture mark is cleared once the territory is owned outright.
                capturingTown.removeCapturedTerritory(territoryId);
                
                // Broadcast territory transfer message
                String message = String.format(
                    "%s\n" +
                    ChatUtils.arrow("§c§lTerritory Transferred") + "\n" +
                    ChatUtils.separator() + "\n" +
                    ChatUtils.bullet("§6Territory #%d §ehas been transferred to §6%s §eafter §6%s §ewas deleted") + "\n" +
                    "%s",
                    ChatUtils.headerSeparator(),
                    territoryId,
                    capturingTown.getName(),
                    townName,
                    ChatUtils.footerSeparator()
                );
                Bukkit.broadcastMessage(message);
            }
        }

        // Remove the town from data manager
        dataManager.removeTown(townName);
        saveTownData();

        // Update minimap for the freed and transferred territories
        plugin.getMinimapManager().updateTerritories(freedTerritories);
        return true;
    }

    public boolean addMember(String townName, String playerName) {
        Town town = dataManager.getTown(townName);
        if (town != null) {
            // Add member to town
            town.addMember(playerName);
            
            // Add player's power to town
            double playerPower = plugin.getPlayerDataManager().getPower(playerName);
            town.addPower(playerPower);
            
            dataManager.saveData();
            return true;
        }
        return false;
    }

    public boolean removeMember(String townName, String playerName) {
        Town town = dataManager.getTown(townName);
        // The leader cannot be removed. The power subtracted is read now, not the value added at
        // joining.
        if (town != null && !playerName.equals(town.getLeader()) && town.getMembers().contains(playerName)) {
            // Remove player's power from town
            double playerPower = plugin.getPlayerDataManager().getPower(playerName);
            town.removePower(playerPower);
            
            // Remove member from town
            town.removeMember(playerName);
            dataManager.saveData();
            return true;
        }
        return false;
    }

    public boolean promoteToOfficer(String townName, String playerName) {
        Town town = dataManager.getTown(townName);
        // Only existing members can be promoted.
        if (town != null && town.getMembers().contains(playerName)) {
            town.addOfficer(playerName);
            dataManager.saveData();
            return true;
        }
        return false;
    }

    public boolean demoteFromOfficer(String townName, String playerName) {
        Town town = dataManager.getTown(townName);
        if (town != null && town.getOfficers().contains(playerName)) {
            town.removeOfficer(playerName);
            dataManager.saveData();
            return true;
        }
        return false;
    }

    public boolean unclaimTerritory(Town town, Territory territory) {
        // Check if town owns this territory
        if (!town.ownsTerritory(territory.getId())) {
            return false;
        }

        // Can't unclaim core territory
        if (territory.getId() == town.getCoreTerritory()) {
            return false;
        }

        // Check if any other towns have captured this territory
        for (Town otherTown : getAllTowns()) {
            if (otherTown.hasCapturedTerritory(territory.getId())) {
                return false;
            }
        }

        // Apply power penalty
        double territoryCost = territory.getCost();
        double penaltyPercent = plugin.getConfig().getDouble("power.town.unclaim_penalty.percent", 0.5);
        // For example, cost 20 with the default 0.5 gives a penalty of 10.
        double penalty = territoryCost * penaltyPercent;
        town.addPowerPenalty(penalty);
        town.removeTerritory(territory.getId());

        dataManager.saveData();
        
        // Update minimap
        plugin.getMinimapManager().updateTerritory(territory.getId());
        
        return true;
    }

    public boolean kickMember(String townName, String playerName, String kickerName) {
        Town town = dataManager.getTown(townName);
        if (town == null) {
            return false;
        }

        // Check if kicker is leader or officer
        if (!town.getLeader().equals(kickerName) && !town.getOfficers().contains(kickerName)) {
            return false;
        }

        // Cannot kick leader or someone who is not a member
        if (playerName.equals(town.getLeader()) || !town.getMembers().contains(playerName)) {
            return false;
        }

        // Cannot kick officer if you're an officer
        if (town.getOfficers().contains(kickerName) && town.getOfficers().contains(playerName)) {
            return false;
        }

        // Remove player's power from town
        double playerPower = plugin.getPlayerDataManager().getPower(playerName);
        town.removePower(playerPower);

        // Remove member from town
        town.removeMember(playerName);
        dataManager.saveData();
        return true;
    }

    /**
     * Removes the data entry only. It does none of deleteTown's nation, port or territory handling
     * and does not save.
     */
    public void removeTown(String townName) {
        dataManager.removeTown(townName);
    }

    public Town getTown(String name) {
        return dataManager.getTown(name);
    }

    /**
     * Returns the first match in map order. The leader counts even without being in the member
     * list.
     */
    public Town getPlayerTown(String playerName) {
        return dataManager.getTowns().values().stream()
                .filter(town -> town.getMembers().contains(playerName) || town.getLeader().equals(playerName))
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns a new list, so callers can change towns while iterating it.
     */
    public List<Town> getAllTowns() {
        return dataManager.getTowns().values().stream().collect(Collectors.toList());
    }

    public void saveTownData() {
        dataManager.saveData();
    }

    public int getNextTownId() {
        return nextTownId;
    }

    public void addTown(Town town) {
        dataManager.addTown(town);
        // Keeps new IDs above any town added from outside.
        if (town.getId() >= nextTownId) {
            nextTownId = town.getId() + 1;
        }
    }

    public boolean togglePvP(Town town, Player player) {
        long cooldownTime = plugin.getConfig().getLong("pvp.toggle_cooldown", 300) * 1000; // Convert to milliseconds
        // The cooldown is per town name, so any member toggling starts it for the whole town.
        long lastToggle = pvpToggleCooldowns.getOrDefault(town.getName(), 0L);
        
        if (System.currentTimeMillis() - lastToggle < cooldownTime) {
            long remainingTime = (lastToggle + cooldownTime - System.currentTimeMillis()) / 1000;
            player.sendMessage(ChatUtils.error(String.format("You must wait %d minutes and %d seconds before toggling PvP again!", 
                remainingTime / 60, remainingTime % 60)));
            return false;
        }
        
        town.setPvpEnabled(!town.isPvpEnabled());
        pvpToggleCooldowns.put(town.getName(), System.currentTimeMillis());
        return true;
    }

    public long getRemainingPvPCooldown(Town town) {
        long cooldownTime = plugin.getConfig().getLong("pvp.toggle_cooldown", 300) * 1000; // Convert to milliseconds
        long lastToggle = pvpToggleCooldowns.getOrDefault(town.getName(), 0L);
        // The result is in milliseconds, unlike the seconds shown in messages. It is 0 once the
        // cooldown has passed.
        long remaining = (lastToggle + cooldownTime) - System.currentTimeMillis();
        return Math.max(0, remaining);
    }

    public long getRemainingTownCreationCooldown(Player player) {
        long cooldownTime = plugin.getConfig().getLong("town.creation_cooldown", 3600) * 1000; // Convert to milliseconds
        long lastCreation = townCreationCooldowns.getOrDefault(player.getUniqueId(), 0L);
        long remaining = (lastCreation + cooldownTime) - System.currentTimeMillis();
        return Math.max(0, remaining);
    }
}
