package org.bratevex.experimental.plugin.bpt.listener;

import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.model.ChunkLocation;
import org.bratevex.experimental.plugin.bpt.model.Territory;
import org.bratevex.experimental.plugin.bpt.model.Town;

/**
 * Cancels damage between players based on town membership and on the PvP setting of the town that
 * owns the victim's chunk.
 */
public class PvPProtectionListener implements Listener {
    
    private final BurlanProTowny plugin;
    
    public PvPProtectionListener(BurlanProTowny plugin) {
        this.plugin = plugin;
    }
    
    /**
     * HIGH leaves HIGHEST and MONITOR handlers free to see this cancel and override it.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerDamage(EntityDamageByEntityEvent event) {
        // Check if the damaged entity is a player
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        
        Player victim = (Player) event.getEntity();
        Player attacker = null;
        
        // Check if the damager is a player
        if (event.getDamager() instanceof Player) {
            attacker = (Player) event.getDamager();
        } 
        // Check if the damager is a projectile shot by a player
        else if (event.getDamager() instanceof Projectile) {
            Projectile projectile = (Projectile) event.getDamager();
            if (projectile.getShooter() instanceof Player) {
                // A projectile counts as a hit by the player who launched it. Projectiles from
                // mobs or blocks leave attacker null and are ignored.
                attacker = (Player) projectile.getShooter();
            }
        }
        
        // If the attacker isn't a player, return
        if (attacker == null) {
            return;
        }
        
        // Get towns for both players
        Town victimTown = plugin.getTownManager().getPlayerTown(victim.getName());
        Town attackerTown = plugin.getTownManager().getPlayerTown(attacker.getName());
        
        // Check if global PvP is enabled in config
        if (plugin.getConfig().getBoolean("pvp.force_enabled", false)) {
            // If players are in the same town, cancel the event
            if (victimTown != null && attackerTown != null && 
                victimTown.getName().equals(attackerTown.getName())) {
                event.setCancelled(true);
            }
            // Otherwise allow PvP anywhere
            return;
        }
        
        // Get the territory where the victim is located
        ChunkLocation victimChunk = new ChunkLocation(
            victim.getLocation().getChunk().getX(),
            victim.getLocation().getChunk().getZ()
        );
        
        // The victim's chunk decides, so an attacker standing outside a protected chunk still
        // cannot hurt someone inside it.
        Optional<Territory> territory = plugin.getTerritoryManager().getTerritoryByChunk(victimChunk);
        
        // If the chunk belongs to a territory
        if (territory.isPresent()) {
            // Find which town owns this territory
            Town territoryOwner = null;
            
            // The first town whose territories include this id is taken as owner. This scan is
            // linear in the number of towns.
            for (Town town : plugin.getTownManager().getAllTowns()) {
                if (town.ownsTerritory(territory.get().getId())) {
                    territoryOwner = town;
                    break;
                }
            }
            
            // If the owner has PvP enabled, the event is left untouched for everyone. Otherwise,
            // both players must belong to the owning town itself, not merely share some town.
            if (territoryOwner != null) {
                // If PvP is disabled in this territory
                if (!territoryOwner.isPvpEnabled()) {
                    // Allow PvP within the same town
                    if (victimTown != null && victimTown.getName().equals(territoryOwner.getName()) &&
                        attackerTown != null && attackerTown.getName().equals(territoryOwner.getName())) {
                        // Both players are in the same town, allow PvP
                        return;
                    }
                    
                    // Otherwise cancel the damage
                    event.setCancelled(true);
                }
            } else {
                // Territory without an owning town: only allow same-town PvP
                if (victimTown != null && attackerTown != null && 
                    victimTown.getName().equals(attackerTown.getName())) {
                    return;
                }
                
                // Different towns or non-town players, cancel
                event.setCancelled(true);
            }
        } 
        // Not in a territory (wilderness), always allow PvP
    }
}
