/*
 * Applies the rules for founding, joining, leaving, ranking and deleting nations on top of
 * NationDataManager, which holds the nations and writes them to disk. Each change that succeeds
 * ends with a save. Members, officers and leaders are all town names, and a town may join or found
 * a nation only if getTownNation finds none for it. Nation ids come from a counter that starts one
 * above the highest stored id and is raised again by addNation.
 */
package org.bratevex.experimental.plugin.bpt.manager;

import java.util.List;
import java.util.stream.Collectors;

import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.model.Nation;
import org.bratevex.experimental.plugin.bpt.model.Town;

public class NationManager {
    private final BurlanProTowny plugin;
    private final NationDataManager dataManager;
    /**
     * Next id to hand out; it stays 1 when no nations are stored.
     */
    private int nextNationId = 1;

    public NationManager(BurlanProTowny plugin, NationDataManager dataManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;

        // Find highest ID and set next ID accordingly
        updateNextNationId();
    }

    public BurlanProTowny getPlugin() {
        return plugin;
    }

    /**
     * Sets the counter to the highest stored id plus one, so ids 1 and 4 give 5.
     */
    private void updateNextNationId() {
        for (Nation nation : dataManager.getNations().values()) {
            if (nation.getId() >= nextNationId) {
                nextNationId = nation.getId() + 1;
            }
        }
    }

    /**
     * Fails if the name is taken, compared without case through the data manager, or if the town
     * already leads or belongs to a nation. On success, the founding town becomes both leader and
     * member.
     */
    public boolean createNation(String name, Town leaderTown) {
        // Check if nation name already exists
        if (dataManager.getNation(name) != null) {
            return false;
        }

        // Check if town is already in a nation
        if (getTownNation(leaderTown.getName()) != null) {
            return false;
        }

        // nextNationId advances only when a nation is actually created.
        Nation nation = new Nation(nextNationId++, name, leaderTown.getName());
        nation.addMember(leaderTown.getName());

        dataManager.addNation(nation);
        return true;
    }

    public boolean deleteNation(String name) {
        Nation nation = dataManager.getNation(name);
        if (nation == null) {
            return false;
        }

        // Remove all relations with other nations for this nation
        for (Nation otherNation : getAllNations()) {
            if (!otherNation.getName().equals(name)) {
                // Remove this nation from other nation's relations
                otherNation.getRelations().remove(name.toLowerCase());
                otherNation.getPendingRelationRequests().remove(name.toLowerCase());
            }
        }

        // Clear our own relations and requests
        nation.getPendingRelationRequests().clear();
        nation.getRelations().clear();

        // Remove nation from data manager
        dataManager.removeNation(name);
        dataManager.saveData();
        return true;
    }

    public boolean handleTownDeletion(String townName) {
        Nation townNation = getTownNation(townName);
        if (townNation == null) {
            return false;
        }

        // If town is leader, transfer leadership or disband nation
        if (townNation.getLeader().equals(townName)) {
            // If there are officers, transfer to first officer
            if (!townNation.getOfficers().isEmpty()) {
                String newLeader = townNation.getOfficers().get(0);
                townNation.setLeader(newLeader);
                // The new leader stops being an officer, and its membership is left as it was.
                townNation.removeOfficer(newLeader);
                townNation.removeMember(townName);
                dataManager.saveData();
                return true;
            }

            // If no officers but other members, transfer to first member
            if (townNation.getMembers().size() > 1) {
                String newLeader = townNation.getMembers().stream()
                    .filter(member -> !member.equals(townName))
                    .findFirst()
                    .orElse(null);
                if (newLeader != null) {
                    townNation.setLeader(newLeader);
                    townNation.removeMember(townName);
                    dataManager.saveData();
                    return true;
                }
            }

            // If no other members, disband the nation
            return deleteNation(townNation.getName());
        }

        // If not leader, just remove from nation
        townNation.removeMember(townName);
        dataManager.saveData();
        return true;
    }

    public boolean addMember(String nationName, String townName) {
        Nation nation = dataManager.getNation(nationName);
        if (nation == null) {
            return false;
        }

        // The town must exist in TownManager and must not already be in any nation.
        Town town = plugin.getTownManager().getTown(townName);
        if (town == null) {
            return false;
        }

        // Check if town is already in a nation
        if (getTownNation(townName) != null) {
            return false;
        }

        nation.addMember(townName);
        dataManager.saveData();
        return true;
    }

    public boolean removeMember(String nationName, String townName) {
        Nation nation = dataManager.getNation(nationName);
        // The leader cannot be removed this way; a departing leader is handled by
        // handleTownDeletion.
        if (nation == null || townName.equals(nation.getLeader())) {
            return false;
        }

        nation.removeMember(townName);
        dataManager.saveData();
        return true;
    }

    public boolean promoteToOfficer(String nationName, String townName) {
        Nation nation = dataManager.getNation(nationName);
        // Only members can be promoted, matched on the exact town name with case counting.
        if (nation == null || !nation.getMembers().contains(townName)) {
            return false;
        }

        nation.addOfficer(townName);
        dataManager.saveData();
        return true;
    }

    public boolean demoteFromOfficer(String nationName, String townName) {
        Nation nation = dataManager.getNation(nationName);
        if (nation == null || !nation.getOfficers().contains(townName)) {
            return false;
        }

        nation.removeOfficer(townName);
        dataManager.saveData();
        return true;
    }

    public boolean kickMember(String nationName, String townName, String kickerTown) {
        Nation nation = dataManager.getNation(nationName);
        if (nation == null) {
            return false;
        }

        // Check if kicker has permission (must be leader or officer)
        if (!nation.getLeader().equals(kickerTown) && !nation.getOfficers().contains(kickerTown)) {
            return false;
        }

        // Cannot kick leader
        if (townName.equals(nation.getLeader())) {
            return false;
        }

        // Officers can only kick members, not other officers
        if (nation.getOfficers().contains(kickerTown) && nation.getOfficers().contains(townName)) {
            return false;
        }

        nation.removeMember(townName);
        dataManager.saveData();
        return true;
    }

    public Nation getNation(String name) {
        return dataManager.getNation(name);
    }

    public Nation getTownNation(String townName) {
        // Returns the first nation that lists the town as member or leader, or null when none
        // does.
        return dataManager.getNations().values().stream()
            .filter(nation -> nation.getMembers().contains(townName) || nation.getLeader().equals(townName))
            .findFirst()
            .orElse(null);
    }

    public List<Nation> getAllNations() {
        // Returns a new list on each call, so changing the list leaves the stored map alone, but
        // the Nation objects inside are the stored ones.
        return dataManager.getNations().values().stream()
            .collect(Collectors.toList());
    }

    public void saveNationData() {
        dataManager.saveData();
    }

    public int getNextNationId() {
        return nextNationId;
    }

    /**
     * Unlike createNation, this applies no name or membership checks; it stores the nation as
     * given and moves the counter past its id when needed.
     */
    public void addNation(Nation nation) {
        dataManager.addNation(nation);
        // Update next nation ID if this nation's ID is higher
        if (nation.getId() >= nextNationId) {
            nextNationId = nation.getId() + 1;
        }
    }
}
