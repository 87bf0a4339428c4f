/*
 * Manages war flags, three-block markers placed in an enemy town's territory that start a capture
 * timer. canPlaceWarFlag checks the war switch, the per-player and per-town limits, vertical
 * space, the territory, its owner, the enemy relation and the core chunk. handleWarFlagPlacement
 * repeats only the town, territory and owner checks. It then builds a fence, wool and torch,
 * records the flag by its base location, starts a WarFlagTimer and broadcasts. removeWarFlag
 * cancels the timer found for that location, announces the removal, clears the blocks and drops
 * the entry. Flags live only in memory, keyed by Location equality, so lookups need the same base
 * location used at placement.
 */
package org.bratevex.experimental.plugin.bpt.manager;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.model.ChunkLocation;
import org.bratevex.experimental.plugin.bpt.model.Territory;
import org.bratevex.experimental.plugin.bpt.model.Town;
import org.bratevex.experimental.plugin.bpt.model.WarFlag;
import org.bratevex.experimental.plugin.bpt.utils.ChatUtils;
import org.bratevex.experimental.plugin.bpt.war.WarFlagTimer;

public class WarManager {
    private final BurlanProTowny plugin;
    /**
     * Every new manager starts with war off. The switch is not stored anywhere by this class.
     */
    private boolean warEnabled;
    /**
     * Holds the base block location of each flag. The placement limits are counted by scanning its
     * values.
     */
    private final Map<Location, WarFlag> activeWarFlags;

    public WarManager(BurlanProTowny plugin) {
        this.plugin = plugin;
        this.warEnabled = false; // War is disabled by default
        this.activeWarFlags = new HashMap<>();
    }

    public boolean isWarEnabled() {
        return warEnabled;
    }

    public void setWarEnabled(boolean enabled) {
        this.warEnabled = enabled;
    }

    public boolean canPlaceWarFlag(Player player, Location location) {
        // When war is off, this refuses without sending any message.
        if (!warEnabled) return false;

        // Check if player is in a town
        Town attackerTown = plugin.getTownManager().getPlayerTown(player.getName());
        if (attackerTown == null) {
            player.sendMessage(ChatUtils.error("You must be in a town to place war flags!"));
            return false;
        }

        // Check if player already has an active war flag
        int maxPerPlayer = plugin.getConfig().getInt("war.flags.max_per_player", 1);
        // Example: with max_per_player at 1, a player who already has one flag counts 1, and 1 >=
        // 1 refuses the second.
        int playerFlags = 0;
        for (WarFlag flag : activeWarFlags.values()) {
            if (flag.getPlacedBy().equals(player.getName())) {
                playerFlags++;
            }
        }
        if (playerFlags >= maxPerPlayer) {
            player.sendMessage(ChatUtils.error("You can only have " + maxPerPlayer + " active war flag(s)!"));
            return false;
        }

        // Check if town already has active war flags
        int maxPerTown = plugin.getConfig().getInt("war.flags.max_per_town", 3);
        // The same scan counts flags by attacking town name, compared against max_per_town
        // (default 3).
        int townFlags = 0;
        for (WarFlag flag : activeWarFlags.values()) {
            if (flag.getAttackingTown().equals(attackerTown.getName())) {
                townFlags++;
            }
        }
        if (townFlags >= maxPerTown) {
            player.sendMessage(ChatUtils.error("Your town can only have " + maxPerTown + " active war flag(s)!"));
            return false;
        }

        // Check if there's enough space for a 3-block high flag
        if (!hasSpaceForFlag(location)) {
            player.sendMessage(ChatUtils.error("There isn't enough space to place a war flag here!"));
            return false;
        }

        // Check if location is in enemy territory
        Territory territory = plugin.getTerritoryManager().getTerritoryByChunk(
            new ChunkLocation(location.getChunk().getX(), location.getChunk().getZ())
        ).orElse(null);

        if (territory == null) {
            player.sendMessage(ChatUtils.error("This location is not in a territory!"));
            return false;
        }

        // Find which town owns this territory
        Town defendingTown = null;
        // The owner is the first town in getAllTowns whose ownsTerritory matches.
        for (Town town : plugin.getTownManager().getAllTowns()) {
            if (town.ownsTerritory(territory.getId())) {
                defendingTown = town;
                break;
            }
        }

        if (defendingTown == null) {
            player.sendMessage(ChatUtils.error("This territory is not owned by any town!"));
            return false;
        }

        // Check if defending town is an enemy
        if (attackerTown.getRelation(defendingTown.getName()) != Town.TownRelation.ENEMY) {
            player.sendMessage(ChatUtils.error("You can only place war flags in enemy territory!"));
            return false;
        }

        // Check if it's placed in the core chunk
        boolean isCore = territory.getCoreChunk().toString().equals(
            new ChunkLocation(location.getChunk().getX(), location.getChunk().getZ()).toString()
        );
        // The core-chunk test compares the two chunk positions through their toString text.
        if (!isCore) {
            player.sendMessage(ChatUtils.error("War flags can only be placed in the core chunk of enemy territory!"));
            return false;
        }

        return true;
    }

    private boolean hasSpaceForFlag(Location baseLocation) {
        // Check for 3 blocks of vertical space
        for (int y = 0; y < 3; y++) {
            Block block = baseLocation.clone().add(0, y, 0).getBlock();
            if (!block.isEmpty() && !block.isLiquid()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the town, territory, owner and already-captured checks run here. The limits, enemy
     * relation and core chunk are enforced only where canPlaceWarFlag is called first.
     */
    public void handleWarFlagPlacement(Player player, Location location) {
        Town playerTown = plugin.getTownManager().getPlayerTown(player.getName());
        if (playerTown == null) {
            ChatUtils.error(player, "You must be in a town to place war flags!");
            return;
        }

        // Find territory and check ownership
        ChunkLocation chunkLoc = new ChunkLocation(location.getChunk().getX(), location.getChunk().getZ());
        Optional<Territory> territory = plugin.getTerritoryManager().getTerritoryByChunk(chunkLoc);
        
        if (!territory.isPresent()) {
            ChatUtils.error(player, "You can only place war flags in claimed territories!");
            return;
        }

        // Find which town owns this territory
        Town defendingTown = null;
        for (Town town : plugin.getTownManager().getAllTowns()) {
            if (town.ownsTerritory(territory.get().getId())) {
                defendingTown = town;
                break;
            }
        }

        if (defendingTown == null) {
            ChatUtils.error(player, "This territory is not owned by any town!");
            return;
        }

        // Refuses a territory the attacking town has already captured.
        if (playerTown.hasCapturedTerritory(territory.get().getId())) {
            ChatUtils.error(player, "Your town has already captured this territory!");
            return;
        }

        // Place the warflag structure
        placeWarFlagStructure(location);

        // Create war flag
        WarFlag warFlag = new WarFlag(location, playerTown.getName(), defendingTown.getName(), player.getName());
        // The flag is recorded after its blocks are set, under the same location object used to
        // start the timer.
        activeWarFlags.put(location, warFlag);

        // Start capture timer
        WarFlagTimer timer = new WarFlagTimer(plugin, location, playerTown, defendingTown, territory.get().getId());
        // The timer receives both towns and the territory id. removeWarFlag later finds it again
        // through WarFlagTimer.getTimer with the same location.
        timer.start();

        // The values fill, in order: header, attacking town, territory id, defending town, block
        // X, block Z and footer. Y is not shown.
        String message = String.format(
            "%s\n" +
            ChatUtils.arrow("§c§lWar Flag Placed") + "\n" +
            ChatUtils.separator() + "\n" +
            ChatUtils.bullet("§6%s §eis capturing §6Territory #%d §efrom §6%s §eat §6%d, %d") + "\n" +
            "%s",
            ChatUtils.headerSeparator(),
            playerTown.getName(),
            territory.get().getId(),
            defendingTown.getName(),
            location.getBlockX(),
            location.getBlockZ(),
            ChatUtils.footerSeparator()
        );

        // Broadcast message to all players
        Bukkit.broadcastMessage(message);
    }

    /**
     * A match needs a Location equal to the stored base location.
     */
    public boolean isWarFlag(Location location) {
        return activeWarFlags.containsKey(location);
    }

    public WarFlag getWarFlag(Location location) {
        return activeWarFlags.get(location);
    }

    /**
     * The removal broadcast is sent only when a timer is found. The blocks and map entry are
     * cleared either way.
     */
    public void removeWarFlag(Location location) {
        ChunkLocation chunkLoc = new ChunkLocation(location.getChunk().getX(), location.getChunk().getZ());
        Optional<Territory> territory = plugin.getTerritoryManager().getTerritoryByChunk(chunkLoc);
        
        // Cancel the capture timer
        WarFlagTimer timer = WarFlagTimer.getTimer(location);
        if (timer != null) {
            timer.cancel();

            // Broadcast flag removal message
            String message = String.format(
                "%s\n" +
                ChatUtils.arrow("§c§lWar Flag Destroyed") + "\n" +
                ChatUtils.separator() + "\n" +
                ChatUtils.bullet("§eLocation: §6%d, %d%s") + "\n" +
                "%s",
                ChatUtils.headerSeparator(),
                location.getBlockX(),
                location.getBlockZ(),
                territory.isPresent() ? String.format(" §e(Territory §6#%d§e)", territory.get().getId()) : "",
                ChatUtils.footerSeparator()
            );
            Bukkit.broadcastMessage(message);
        }

        // Remove the warflag structure
        removeWarFlagStructure(location);
    }

    /**
     * Returns without building anything when the chunk has no territory or the territory has no
     * owning town. Otherwise it overwrites whatever blocks occupy the three positions.
     */
    private void placeWarFlagStructure(Location location) {
        // Find territory and town ownership
        ChunkLocation chunkLoc = new ChunkLocation(location.getChunk().getX(), location.getChunk().getZ());
        Optional<Territory> territory = plugin.getTerritoryManager().getTerritoryByChunk(chunkLoc);
        
        if (!territory.isPresent()) return;

        // Find which town owns this territory
        Town defendingTown = null;
        for (Town town : plugin.getTownManager().getAllTowns()) {
            if (town.ownsTerritory(territory.get().getId())) {
                defendingTown = town;
                break;
            }
        }

        if (defendingTown == null) return;

        // Place base fence
        location.getBlock().setType(Material.OAK_FENCE);
        
        // Place middle block (wool)
        Location woolLocation = location.clone().add(0, 1, 0);
        woolLocation.getBlock().setType(Material.WHITE_WOOL);
        
        // Place top block (torch)
        Location torchLocation = location.clone().add(0, 2, 0);
        torchLocation.getBlock().setType(Material.TORCH);
        
        // Mark all three blocks as part of a war flag
        location.getBlock().setMetadata("warflag", new FixedMetadataValue(plugin, true));
        woolLocation.getBlock().setMetadata("warflag", new FixedMetadataValue(plugin, true));
        torchLocation.getBlock().setMetadata("warflag", new FixedMetadataValue(plugin, true));
    }

    /**
     * Blocks are cleared from the top down, so the torch goes before the wool that supports it.
     */
    private void removeWarFlagStructure(Location location) {
        // Remove torch
        Location torchLocation = location.clone().add(0, 2, 0);
        torchLocation.getBlock().removeMetadata("warflag", plugin);
        torchLocation.getBlock().setType(Material.AIR);
        
        // Remove wool
        Location woolLocation = location.clone().add(0, 1, 0);
        Block woolBlock = woolLocation.getBlock();
        woolBlock.removeMetadata("warflag", plugin);
        woolBlock.setType(Material.AIR);
        
        // Remove base fence
        location.getBlock().removeMetadata("warflag", plugin);
        // Clearing the base last, then removing the map entry, ends the flag under the same
        // location key it was stored with.
        location.getBlock().setType(Material.AIR);
        
        // Remove from active flags
        activeWarFlags.remove(location);
    }
}
