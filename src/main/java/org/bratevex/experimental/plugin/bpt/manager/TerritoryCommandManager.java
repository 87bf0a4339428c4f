/*
 * Handles a player command that reports on the territory the player is standing in. The player's
 * position is turned into chunk coordinates and looked up through the plugin's territory manager.
 * The owning town is found by scanning every town from the town manager. The result is sent as a
 * sectioned chat report covering basic info, location, ownership, resources and neighbours, and
 * sections with nothing to show are left out.
 */
package org.bratevex.experimental.plugin.bpt.manager;

import java.util.Optional;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.model.ChunkLocation;
import org.bratevex.experimental.plugin.bpt.model.Territory;
import org.bratevex.experimental.plugin.bpt.model.Town;
import org.bratevex.experimental.plugin.bpt.utils.ChatUtils;

/**
 * Holds only references to the plugin and the town manager, so each invocation works from their
 * current data.
 */
public class TerritoryCommandManager implements CommandExecutor {
    private final BurlanProTowny plugin;
    private final TownManager townManager;
    
    public TerritoryCommandManager(BurlanProTowny plugin, TownManager townManager) {
        this.plugin = plugin;
        this.townManager = townManager;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders have no location to resolve a chunk from, so they get an error and
        // the command ends there.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatUtils.error("This command can only be used by players!"));
            return true;
        }
        
        // The chunk coordinates come from Bukkit's chunk of the block position, so block x = -1
        // falls in chunk x = -1 and block x = 16 in chunk x = 1.
        Player player = (Player) sender;
        
        // Get player's current chunk
        ChunkLocation playerChunk = new ChunkLocation(
            player.getLocation().getChunk().getX(),
            player.getLocation().getChunk().getZ()
        );
        
        // Check if player is in a territory
        Optional<Territory> territory = plugin.getTerritoryManager().getTerritoryByChunk(playerChunk);
        // Outside any territory, only an error is sent and no report is shown.
        if (!territory.isPresent()) {
            player.sendMessage(ChatUtils.error("You are not standing in a territory!"));
            return true;
        }
        
        Territory currentTerritory = territory.get();
        
        // Find owning town
        Town owningTown = null;
        // Linear scan in which the first town whose ownsTerritory matches wins; if none matches,
        // owningTown stays null and the report shows Unclaimed.
        for (Town town : townManager.getAllTowns()) {
            if (town.ownsTerritory(currentTerritory.getId())) {
                owningTown = town;
                break;
            }
        }
        
        // Start structured message buffer
        ChatUtils.startMessageBuffer();
        
        // Display territory information
        player.sendMessage(ChatUtils.headerSeparator());
        player.sendMessage(ChatUtils.arrow(ChatUtils.title("Territory Information")));
        player.sendMessage(ChatUtils.separator());
        
        // Basic info section
        player.sendMessage(ChatUtils.highlight("Basic Information"));
        player.sendMessage(ChatUtils.bullet(ChatColor.GOLD + "ID: " + ChatColor.WHITE + currentTerritory.getId()));
        // Cost is rounded to one decimal place, so 12.345 shows as 12.3.
        player.sendMessage(ChatUtils.bullet(ChatColor.GOLD + "Cost: " + ChatColor.WHITE + 
                String.format("%.1f", currentTerritory.getCost())));
        player.sendMessage("");
        
        // Location info section
        player.sendMessage(ChatUtils.highlight("Location"));
        // Core X and Z are shown to one decimal place, while the core chunk uses ChunkLocation's
        // own toString.
        player.sendMessage(ChatUtils.bullet(ChatColor.GOLD + "Core: " + ChatColor.WHITE + 
                String.format("X: %.1f, Z: %.1f", currentTerritory.getCore().getX(), currentTerritory.getCore().getZ())));
        player.sendMessage(ChatUtils.bullet(ChatColor.GOLD + "Core Chunk: " + ChatColor.WHITE + 
                currentTerritory.getCoreChunk().toString()));
        player.sendMessage("");
        
        // Ownership info section
        player.sendMessage(ChatUtils.highlight("Ownership"));
        if (owningTown != null) {
            player.sendMessage(ChatUtils.bullet(ChatColor.GOLD + "Claimed by: " + ChatColor.WHITE + owningTown.getName()));
            
            // Show if this is the core territory
            if (currentTerritory.getId() == owningTown.getCoreTerritory()) {
                // The Status line appears for a claimed territory only when it is the town's core;
                // other claimed territories show just the claimer.
                player.sendMessage(ChatUtils.bullet(ChatColor.GOLD + "Status: " + ChatColor.AQUA + "Core Territory"));
            }
        } else {
            // An unclaimed territory never reaches the core check, because no town is available to
            // compare against.
            player.sendMessage(ChatUtils.bullet(ChatColor.GOLD + "Status: " + ChatColor.GRAY + "Unclaimed"));
        }
        
        // Resources section
        if (!currentTerritory.getResources().isEmpty()) {
            // The blank spacer is sent only when the section follows, so an empty resource list
            // leaves no gap.
            player.sendMessage("");
            player.sendMessage(ChatUtils.highlight("Resources"));
            
            for (String resource : currentTerritory.getResources()) {
                player.sendMessage(ChatUtils.bullet(ChatColor.WHITE + resource));
            }
        }
        
        // Show neighbors
        if (!currentTerritory.getNeighbors().isEmpty()) {
            player.sendMessage("");
            player.sendMessage(ChatUtils.highlight("Neighboring Territories"));
            
            // Every neighbour triggers a fresh scan of all towns, so the work grows with towns
            // times neighbours; for example, neighbour 7 owned by Oakvale prints "ID: 7 (Owned by:
            // Oakvale)", and an unowned one prints just "ID: 7".
            for (int neighborId : currentTerritory.getNeighbors()) {
                // Get town that owns the neighbor
                StringBuilder neighborInfo = new StringBuilder()
                    .append(ChatColor.WHITE)
                    .append("ID: ")
                    .append(neighborId);
                
                for (Town town : townManager.getAllTowns()) {
                    if (town.ownsTerritory(neighborId)) {
                        neighborInfo.append(ChatColor.GRAY)
                            .append(" (Owned by: ")
                            .append(ChatColor.WHITE)
                            .append(town.getName())
                            .append(ChatColor.GRAY)
                            .append(")");
                        break;
                    }
                }
                
                player.sendMessage(ChatUtils.bullet(neighborInfo.toString()));
            }
        }
        
        player.sendMessage(ChatUtils.footerSeparator());
        
        // Returning true on every path tells Bukkit the command was handled, so its usage text is
        // never shown.
        return true;
    }
}
