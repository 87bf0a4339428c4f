/*
 * Enforces town territory protection on a Bukkit server by listening to block, click, projectile,
 * item and redstone events and cancelling or overriding those a player may not cause. Building and
 * block clicks go through canInteractWithBlock, which weighs ownership, captures and plot
 * permissions, while buttons and pressure plates go through canInteractWithRedstone, which also
 * admits allied towns. War-flag placement and breaking are handed to the plugin's war manager
 * instead of the normal checks. To judge redstone set off by objects rather than hands, arrows and
 * dropped items are remembered with the player who shot or dropped them, and a denied pressure
 * plate gets a per-location repeating task that powers it only while a permitted player or item
 * stands on it. Denial messages are throttled per player.
 */
package org.bratevex.experimental.plugin.bpt.listener;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Powerable;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.bratevex.experimental.plugin.bpt.BurlanProTowny;
import org.bratevex.experimental.plugin.bpt.model.ChunkLocation;
import org.bratevex.experimental.plugin.bpt.model.Plot;
import org.bratevex.experimental.plugin.bpt.model.Territory;
import org.bratevex.experimental.plugin.bpt.model.Town;
import org.bratevex.experimental.plugin.bpt.utils.ChatUtils;

/**
 * All tracking state lives in instance maps shared by the event handlers and the scheduled plate
 * monitors; runTaskTimer runs those monitors on the server thread alongside the handlers.
 */
public class TownProtectionListener implements Listener {
    private final BurlanProTowny plugin;
    /**
     * Keys are weak, so an arrow's entry also disappears once nothing else references the arrow
     * object, not only when onProjectileHit removes it.
     */
    private final Map<Arrow, Player> shotArrows = new WeakHashMap<>();
    /**
     * Maps a dropped item's entity UUID to the player who dropped it; only onPlayerDropItem fills
     * it and despawn or pickup empties it, so items from any other source never have a thrower and
     * never count as permitted on a plate.
     */
    private final Map<UUID, Player> thrownItems = new HashMap<>();
    /**
     * Per player UUID, the epoch millisecond time the last protection message was actually shown.
     */
    private final Map<UUID, Long> lastErrorMessage = new HashMap<>();
    /**
     * Per plate location, the last time onBlockPhysics processed an event for it, used to drop
     * events arriving within PRESSURE_PLATE_COOLDOWN.
     */
    private final Map<Location, Long> pressurePlateCooldown = new HashMap<>();
    /**
     * At most one repeating monitor task per plate location; startMonitoringPressurePlate cancels
     * the old one before storing a new one.
     */
    private final Map<Location, BukkitTask> monitorTasks = new HashMap<>();
    /**
     * Per plate location, the last time the monitor saw a permitted entity; while absent, the
     * monitor never powers that plate off.
     */
    private final Map<Location, Long> lastValidEntityTime = new HashMap<>();
    private static final long ERROR_MESSAGE_COOLDOWN = 5000; // 5 seconds
    private static final long PRESSURE_PLATE_COOLDOWN = 100; // 100ms
    private static final long POWER_OFF_DELAY = 20; // 1 second in ticks

    public TownProtectionListener(BurlanProTowny plugin) {
        this.plugin = plugin;
    }

    /**
     * Throttles per player, not per message text: after an error shown at t=0 ms, any other error
     * at t=3000 is dropped and one at t=5000 is shown, restarting the window, because the
     * timestamp is only updated when a message is sent.
     */
    private void sendProtectionMessage(Player player, String message) {
        long currentTime = System.currentTimeMillis();
        Long lastTime = lastErrorMessage.get(player.getUniqueId());

        if (lastTime == null || currentTime - lastTime >= ERROR_MESSAGE_COOLDOWN) {
            ChatUtils.error(player, message);
            lastErrorMessage.put(player.getUniqueId(), currentTime);
        }
    }

    /**
     * At LOW priority this runs early, so handlers at higher priorities can still change the
     * cancellation set here, including the uncancel for a war flag's wool.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onBlockBreak(BlockBreakEvent event) {
        // Check if breaking a war flag
        Block block = event.getBlock();
        // Blocks tagged with warflag metadata skip territory checks entirely: only the wool may be
        // broken, and every other flag part is protected wherever it stands.
        if (block.hasMetadata("warflag")) {
            if (block.getType() == Material.WHITE_WOOL) {
                // Get the base location and remove the flag
                Location baseLocation = block.getLocation().clone().add(0, -1, 0);
                plugin.getWarManager().removeWarFlag(baseLocation);
                // Clears any cancellation set by a LOWEST-priority handler so the wool break goes
                // ahead.
                event.setCancelled(false);
                return;
            }
            // Prevent other blocks of the flag from being broken
            event.setCancelled(true);
            sendProtectionMessage(event.getPlayer(), "You can only break the wool block to destroy a war flag!");
            return;
        }

        // Handle normal block protection
        if (!canInteractWithBlock(event.getPlayer(), event.getBlock().getLocation().getChunk().getX(), 
                event.getBlock().getLocation().getChunk().getZ())) {
            // The plot lookup only chooses the message wording; the denial itself was already
            // decided by canInteractWithBlock.
            ChunkLocation chunkLoc = new ChunkLocation(event.getBlock().getLocation().getChunk().getX(), 
                    event.getBlock().getLocation().getChunk().getZ());
            Optional<Plot> plot = plugin.getPlotManager().getPlotByChunk(chunkLoc);
            if (plot.isPresent()) {
                sendProtectionMessage(event.getPlayer(), 
                    "You don't have permission to build in plot '" + plot.get().getName() + "'!");
            } else {
                sendProtectionMessage(event.getPlayer(), "You cannot break blocks in another town's territory!");
            }
            event.setCancelled(true);
        }
    }

    /**
     * At HIGHEST priority this decides after lower-priority listeners, so its cancellation is what
     * MONITOR listeners see.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Check if this is a war flag
        if (event.getBlock().getType() == Material.OAK_FENCE) {
            Location location = event.getBlock().getLocation();
            // A fence that may become a war flag is cancelled and the war manager builds the flag
            // itself; a fence failing canPlaceWarFlag falls through to normal protection like any
            // other block.
            if (plugin.getWarManager().canPlaceWarFlag(event.getPlayer(), location)) {
                // Cancel the vanilla placement
                event.setCancelled(true);
                // Handle the war flag placement
                plugin.getWarManager().handleWarFlagPlacement(event.getPlayer(), location);
                return;
            }
        }

        // Block placement for war flag structures
        if (event.getBlock().hasMetadata("warflag")) {
            // A placed block already carrying warflag metadata is let through with no territory
            // check.
            return;
        }

        // Handle normal block placement protection
        if (!canInteractWithBlock(event.getPlayer(), event.getBlock().getLocation().getChunk().getX(), 
                event.getBlock().getLocation().getChunk().getZ())) {
            ChunkLocation chunkLoc = new ChunkLocation(event.getBlock().getLocation().getChunk().getX(), 
                    event.getBlock().getLocation().getChunk().getZ());
            Optional<Plot> plot = plugin.getPlotManager().getPlotByChunk(chunkLoc);
            if (plot.isPresent()) {
                sendProtectionMessage(event.getPlayer(), 
                    "You don't have permission to build in plot '" + plot.get().getName() + "'!");
            } else {
                sendProtectionMessage(event.getPlayer(), "You cannot place blocks in another town's territory!");
            }
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Clicks in the air have no block and are never checked here.
        if (event.getClickedBlock() == null) return;

        ItemStack item = event.getItem();
        Block block = event.getClickedBlock();

        // Check if using war flag
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            if (item != null && item.getType() == Material.OAK_FENCE) {
                // The flag target is the neighbour on the clicked face, for example clicking the
                // top of a block at y=64 targets y=65.
                Location location = event.getClickedBlock().getRelative(event.getBlockFace()).getLocation();
                if (plugin.getWarManager().canPlaceWarFlag(event.getPlayer(), location)) {
                    // Cancelling the interaction denies the item use, so the game does not place
                    // the fence and the war manager builds the flag instead.
                    event.setCancelled(true);
                    plugin.getWarManager().handleWarFlagPlacement(event.getPlayer(), location);
                    return;
                }
            }
        }

        // Always allow interaction with war flags
        if (block.hasMetadata("warflag")) {
            // Any click on a warflag-tagged block, with any item or none, is allowed without a
            // territory check.
            return;
        }

        // Allow usage of consumable items and combat items
        if (item != null && (
            // Consumables
            item.getType().isEdible() ||
            item.getType() == Material.POTION ||
            item.getType() == Material.SPLASH_POTION ||
            item.getType() == Material.LINGERING_POTION ||
            item.getType() == Material.MILK_BUCKET ||
            item.getType() == Material.TOTEM_OF_UNDYING ||
            // Combat items
            item.getType() == Material.SHIELD ||
            item.getType() == Material.BOW ||
            item.getType().toString().contains("CROSSBOW") ||
            item.getType().toString().contains("SWORD") ||
            item.getType().toString().contains("AXE") ||
            item.getType().toString().contains("HOE") ||
            item.getType().toString().contains("SHOVEL") ||
            item.getType().toString().contains("PICKAXE")
        )) {
            // Only check if interacting with specific blocks, or tilling, flattening or stripping one
            if (block != null && (isInteractableBlock(block.getType()) || (event.getAction() == Action.RIGHT_CLICK_BLOCK
                    && item.getType().toString().matches(".*_(HOE|SHOVEL|AXE)")))) {
                // The tool test is a full-string regex, so IRON_AXE or STONE_HOE match but
                // DIAMOND_PICKAXE does not, since the character before AXE must be an underscore;
                // a pickaxe is therefore only checked when the clicked block is interactable.
                if (!canInteractWithBlock(event.getPlayer(), block.getLocation().getChunk().getX(), 
                        block.getLocation().getChunk().getZ())) {
                    ChunkLocation chunkLoc = new ChunkLocation(block.getLocation().getChunk().getX(), 
                            block.getLocation().getChunk().getZ());
                    Optional<Plot> plot = plugin.getPlotManager().getPlotByChunk(chunkLoc);
                    if (plot.isPresent()) {
                        sendProtectionMessage(event.getPlayer(), 
                            "You don't have permission to interact in plot '" + plot.get().getName() + "'!");
                    } else {
                        sendProtectionMessage(event.getPlayer(), "You cannot interact with blocks in another town's territory!");
                    }
                    event.setCancelled(true);
                }
            }
            // Whitelisted items never reach the general check below, so for example a sword
            // left-clicking a fence in foreign territory is allowed here; actually breaking it is
            // still caught by onBlockBreak.
            return;
        }

        // Block all other interactions in protected areas
        if (!canInteractWithBlock(event.getPlayer(), event.getClickedBlock().getLocation().getChunk().getX(), 
                event.getClickedBlock().getLocation().getChunk().getZ())) {
            ChunkLocation chunkLoc = new ChunkLocation(event.getClickedBlock().getLocation().getChunk().getX(), 
                    event.getClickedBlock().getLocation().getChunk().getZ());
            Optional<Plot> plot = plugin.getPlotManager().getPlotByChunk(chunkLoc);
            if (plot.isPresent()) {
                sendProtectionMessage(event.getPlayer(), 
                    "You don't have permission to interact in plot '" + plot.get().getName() + "'!");
            } else {
                sendProtectionMessage(event.getPlayer(), "You cannot interact with blocks in another town's territory!");
            }
            // Any item off the whitelist, including an empty hand or a held block, is denied for
            // both left and right clicks on blocks the player may not build on.
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        // Only arrows shot by players are remembered; arrows from dispensers or mobs never enter
        // shotArrows, so onProjectileHit ignores them.
        if (!(event.getEntity() instanceof Arrow)) return;
        if (!(event.getEntity().getShooter() instanceof Player)) return;

        Arrow arrow = (Arrow) event.getEntity();
        Player shooter = (Player) arrow.getShooter();
        shotArrows.put(arrow, shooter);
    }

    /**
     * Runs for every player drop wherever it happens, so an entry stays until the item despawns or
     * is picked up.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        // Remember which player dropped each item
        thrownItems.put(event.getItemDrop().getUniqueId(), event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onProjectileHit(ProjectileHitEvent event) {
        // Only block hits matter; an arrow hitting an entity keeps its entry until the weak map
        // drops it.
        if (event.getHitBlock() == null) return;

        // Handle arrows
        if (event.getEntity() instanceof Arrow) {
            Arrow arrow = (Arrow) event.getEntity();
            Player shooter = shotArrows.get(arrow);
            if (shooter == null) return;

            Block block = event.getHitBlock();
            String blockType = block.getType().name();

            // Matching by name covers every button and every plate kind, weighted plates included.
            if ((blockType.contains("BUTTON") || blockType.contains("PRESSURE_PLATE")) &&
                !canInteractWithRedstone(shooter, block.getLocation())) {
                // Removing the arrow stops it from resting on the button or plate and pressing it.
                arrow.remove();
                event.setCancelled(true);
                if (blockType.contains("BUTTON")) {
                    // Button block data is Powerable, so the cast holds; forcing powered off and
                    // updating the state with physics undoes a press the arrow may already have
                    // made.
                    Powerable powerable = (Powerable) block.getBlockData();
                    powerable.setPowered(false);
                    block.setBlockData(powerable);
                    block.getState().update(true, true);
                }
                sendProtectionMessage(shooter, "You cannot activate redstone in this territory!");
            }

            // The entry is dropped after every block hit, allowed or not, since a landed arrow is
            // not looked up in this map again.
            shotArrows.remove(arrow);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onItemDespawn(ItemDespawnEvent event) {
        // Clean up thrown items tracking
        thrownItems.remove(event.getEntity().getUniqueId());
    }

    /**
     * Pickup by any entity, not only a player, ends tracking for that item.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onItemPickup(EntityPickupItemEvent event) {
        // Clean up thrown items tracking
        thrownItems.remove(event.getItem().getUniqueId());
    }

    /**
     * Setting the new current to 0 here keeps a denied button or plate from emitting power, and
     * HIGHEST priority makes this run after lower-priority handlers.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBlockRedstone(BlockRedstoneEvent event) {
        Block block = event.getBlock();
        
        // Quick check if it's a redstone component we're interested in
        if (!block.getType().name().contains("PRESSURE_PLATE") && 
            !block.getType().name().contains("BUTTON")) {
            return;
        }

        // Get the territory this block is in
        ChunkLocation chunkLoc = new ChunkLocation(block.getChunk().getX(), block.getChunk().getZ());
        Optional<Territory> territory = plugin.getTerritoryManager().getTerritoryByChunk(chunkLoc);
        
        if (!territory.isPresent()) {
            return; // Not in any territory
        }

        // Check if it's a town territory
        Town territoryOwner = null;
        // Only ownsTerritory is consulted, so a territory that a town has merely captured is left
        // alone here, unlike canInteractWithBlock which also counts captures.
        for (Town town : plugin.getTownManager().getAllTowns()) {
            if (town.ownsTerritory(territory.get().getId())) {
                territoryOwner = town;
                break;
            }
        }

        if (territoryOwner == null) {
            return; // Not in any town territory
        }

        // For buttons, check if player can interact
        if (block.getType().name().contains("BUTTON")) {
            // Check for arrows first (they need to be checked even if no players are nearby)
            for (Entity entity : block.getWorld().getNearbyEntities(block.getLocation(), 0.5, 0.5, 0.5)) {
                // The search box is centred on the block's corner location and reaches 0.5 blocks
                // each way; any arrow found decides, cutting the current when its player shooter
                // is denied or when it has no player shooter. A press by hand is left to
                // onPlayerInteract.
                if (entity instanceof Arrow) {
                    Arrow arrow = (Arrow) entity;
                    if (arrow.getShooter() instanceof Player) {
                        Player shooter = (Player) arrow.getShooter();
                        if (!canInteractWithRedstone(shooter, block.getLocation())) {
                            event.setNewCurrent(0);
                            return;
                        }
                    } else {
                        // If we can't identify the shooter, prevent the interaction
                        event.setNewCurrent(0);
                        return;
                    }
                }
            }
        }

        // For pressure plates, check if a permitted player or dropped item is on the plate
        if (block.getType().name().contains("PRESSURE_PLATE")) {
            boolean foundValidEntity = false;
            
            // Check for both players and dropped items
            for (Entity entity : block.getWorld().getNearbyEntities(block.getLocation().add(0.5, 0, 0.5), 0.5, 0.5, 0.5)) {
                // One permitted player, or one item dropped by a permitted player, is enough even
                // if denied entities stand beside it.
                if (entity instanceof Player) {
                    Player player = (Player) entity;
                    if (canInteractWithRedstone(player, block.getLocation())) {
                        foundValidEntity = true;
                        break;
                    }
                } else if (entity instanceof Item) {
                    Item item = (Item) entity;
                    Player thrower = thrownItems.get(item.getUniqueId());
                    if (thrower != null && canInteractWithRedstone(thrower, block.getLocation())) {
                        foundValidEntity = true;
                        break;
                    }
                }
            }
            
            // The current is cut and a monitor takes over, powering the plate itself only while a
            // permitted entity is on it.
            if (!foundValidEntity) {
                // Turn off the pressure plate, let physics event handle the timing
                event.setNewCurrent(0);
                
                // Start monitoring this plate
                startMonitoringPressurePlate(block);
            }
        }
    }

    /**
     * Cancels every physics update of a plate in town-owned territory unless a permitted entity is
     * on it, and turns a Powerable plate off directly.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBlockPhysics(BlockPhysicsEvent event) {
        Block block = event.getBlock();
        
        // Only check pressure plates
        if (!block.getType().name().contains("PRESSURE_PLATE")) {
            return;
        }

        Location loc = block.getLocation();
        
        // Check cooldown to prevent rapid toggling
        long currentTime = System.currentTimeMillis();
        Long lastCheck = pressurePlateCooldown.get(loc);
        // Example for one plate: an event at 1000 ms is processed, one at 1050 ms is cancelled
        // since 50 < 100, and one at 1100 ms is processed again; cancelled events do not refresh
        // the timestamp.
        if (lastCheck != null && (currentTime - lastCheck) < PRESSURE_PLATE_COOLDOWN) {
            event.setCancelled(true);
            return;
        }
        // The timestamp is recorded before the territory check, so plates outside any town are
        // throttled as well.
        pressurePlateCooldown.put(loc, currentTime);

        // Get the territory this block is in
        ChunkLocation chunkLoc = new ChunkLocation(block.getChunk().getX(), block.getChunk().getZ());
        Optional<Territory> territory = plugin.getTerritoryManager().getTerritoryByChunk(chunkLoc);
        
        if (!territory.isPresent()) {
            return; // Not in any territory
        }

        // Check if it's a town territory
        Town territoryOwner = null;
        for (Town town : plugin.getTownManager().getAllTowns()) {
            if (town.ownsTerritory(territory.get().getId())) {
                territoryOwner = town;
                break;
            }
        }

        if (territoryOwner == null) {
            return; // Not in any town territory
        }

        // Denied by default; only the entity scan below can lift the cancellation.
        event.setCancelled(true);

        // Check for valid entities (players or dropped items)
        boolean foundValidEntity = false;
        
        for (Entity entity : block.getWorld().getNearbyEntities(block.getLocation().add(0.5, 0, 0.5), 0.5, 0.5, 0.5)) {
            if (entity instanceof Player) {
                Player player = (Player) entity;
                if (canInteractWithRedstone(player, block.getLocation())) {
                    foundValidEntity = true;
                    break;
                }
            } else if (entity instanceof Item) {
                Item item = (Item) entity;
                Player thrower = thrownItems.get(item.getUniqueId());
                if (thrower != null && canInteractWithRedstone(thrower, block.getLocation())) {
                    foundValidEntity = true;
                    break;
                } else if (thrower != null) {
                    // Unlike onBlockRedstone, a denied thrower is told why, subject to the message
                    // throttle; denied players standing on the plate get no message here.
                    sendProtectionMessage(thrower, "You cannot activate redstone in this territory!");
                }
            }
        }

        if (foundValidEntity) {
            // Allow activation
            event.setCancelled(false);
        } else if (block.getBlockData() instanceof Powerable) {
            // No permitted entity on the plate (weighted plates are not Powerable; the redstone event keeps them off)
            Powerable powerable = (Powerable) block.getBlockData();
            powerable.setPowered(false);
            block.setBlockData(powerable, false); // Update without physics to prevent recursion
            // Each such event restarts the monitor, replacing any earlier task for this location.
            startMonitoringPressurePlate(block);
        }

        // Clean up old cooldown entries
        if (currentTime % 1000 == 0) {
            pressurePlateCooldown.entrySet().removeIf(entry -> 
                (currentTime - entry.getValue()) > 5000); // Remove entries older than 5 seconds
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onItemSpawn(ItemSpawnEvent event) {
    }

    /**
     * Outside any territory the answer is yes; a townless player is allowed only where no town
     * owns the territory; a town that captured it is allowed; otherwise the first owning town
     * found admits its own members and towns the player's town calls ALLY. A territory no town
     * owns stays open to town members.
     */
    private boolean canInteractWithRedstone(Player player, Location location) {
        ChunkLocation chunkLoc = new ChunkLocation(location.getChunk().getX(), location.getChunk().getZ());
        Optional<Territory> territory = plugin.getTerritoryManager().getTerritoryByChunk(chunkLoc);
        
        if (!territory.isPresent()) {
            return true; // Not in any territory
        }

        // Towns are looked up by player name, not UUID.
        Town playerTown = plugin.getTownManager().getPlayerTown(player.getName());
        if (playerTown == null) {
            // Player has no town: only territory no town owns is open
            return plugin.getTownManager().getAllTowns().stream().noneMatch(town -> town.ownsTerritory(territory.get().getId()));
        }

        if (playerTown.hasCapturedTerritory(territory.get().getId())) {
            return true; // Town has captured this territory
        }

        // Check if territory belongs to any town
        for (Town town : plugin.getTownManager().getAllTowns()) {
            if (town.ownsTerritory(territory.get().getId())) {
                // Allow interaction if player is in the same town or in an ally town
                if (playerTown.getName().equals(town.getName())) {
                    return true;
                }
                // Check if towns are in alliance
                Town.TownRelation relation = playerTown.getRelation(town.getName());
                // The relation is read from the player's town toward the owner, so only the
                // player's side of the alliance is consulted.
                return relation == Town.TownRelation.ALLY;
            }
        }

        return true; // Not in any town territory
    }

    /**
     * Unlike canInteractWithRedstone, ownership here includes captures, alliances give no access,
     * and a plot of the owning town overrides membership.
     */
    private boolean canInteractWithBlock(Player player, int chunkX, int chunkZ) {
        // Normal territory protection logic
        ChunkLocation chunkLoc = new ChunkLocation(chunkX, chunkZ);
        Optional<Territory> territory = plugin.getTerritoryManager().getTerritoryByChunk(chunkLoc);
        
        if (!territory.isPresent()) {
            return true; // Not in any territory
        }

        Town playerTown = plugin.getTownManager().getPlayerTown(player.getName());
        
        // Check if territory belongs to any town
        boolean territoryOwned = false;
        Town owningTown = null;
        for (Town town : plugin.getTownManager().getAllTowns()) {
            // The first town that owns or has captured the territory becomes the owner used in the
            // plot test below.
            if (town.ownsTerritory(territory.get().getId()) || town.hasCapturedTerritory(territory.get().getId())) {
                territoryOwned = true;
                owningTown = town;
                break;
            }
        }

        if (!territoryOwned) {
            return true;
        }

        // Check plot permissions first
        Optional<Plot> plot = plugin.getPlotManager().getPlotByChunk(chunkLoc);
        // A plot of that town decides alone: a member of the owning town missing from the plot's
        // allowed list is refused, and an outsider on it is let in even without a town.
        if (plot.isPresent() && plot.get().getTownId() == owningTown.getId()) {
            return plot.get().isPlayerAllowed(player.getName());
        }

        // Outside such plots, a townless player is refused in any owned or captured territory.
        if (playerTown == null) {
            return false;
        }

        if (playerTown.hasCapturedTerritory(territory.get().getId())) {
            return true; // Town has captured this territory
        }

        // Check if player's town owns the territory
        for (Town town : plugin.getTownManager().getAllTowns()) {
            if (town.ownsTerritory(territory.get().getId())) {
                // Membership is compared by town name.
                return playerTown.getName().equals(town.getName());
            }
        }

        // Reached when the territory counted as owned only through another town's capture, so no
        // town owns it and the player is let in.
        return true;
    }

    /**
     * Substring matching, so OAK_DOOR, IRON_TRAPDOOR, FENCE_GATE, TRAPPED_CHEST, ENDER_CHEST,
     * BLAST_FURNACE and every SHULKER_BOX colour all count as interactable.
     */
    private boolean isInteractableBlock(Material type) {
        String name = type.name();
        return name.contains("BUTTON") ||
               name.contains("LEVER") ||
               name.contains("DOOR") ||
               name.contains("GATE") ||
               name.contains("TRAPDOOR") ||
               name.contains("CHEST") ||
               name.contains("FURNACE") ||
               name.contains("ANVIL") ||
               name.contains("CRAFTING") ||
               name.contains("BARREL") ||
               name.contains("DISPENSER") ||
               name.contains("DROPPER") ||
               name.contains("HOPPER") ||
               name.contains("SHULKER") ||
               name.contains("BEACON") ||
               type == Material.ENCHANTING_TABLE ||
               type == Material.BREWING_STAND;
    }

    /**
     * Keeps at most one repeating task per plate location; the task holds this Block and rereads
     * its type and data each tick.
     */
    private void startMonitoringPressurePlate(Block block) {
        Location loc = block.getLocation();
        
        // Cancel existing monitor task if any
        BukkitTask existingTask = monitorTasks.remove(loc);
        if (existingTask != null) {
            existingTask.cancel();
        }

        // Start new monitoring task
        BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            // The task starts after one tick, repeats every tick, and ends itself, clearing both
            // maps for this location, once the block is no longer a Powerable pressure plate, for
            // example after it is broken.
            if (!block.getType().name().contains("PRESSURE_PLATE") || !(block.getBlockData() instanceof Powerable)) {
                BukkitTask currentTask = monitorTasks.remove(loc);
                if (currentTask != null) {
                    currentTask.cancel();
                }
                lastValidEntityTime.remove(loc);
                return;
            }

            Powerable powerable = (Powerable) block.getBlockData();
            // Each tick with a permitted entity refreshes the timestamp and powers the plate if it
            // is off.
            if (hasValidEntity(loc)) {
                lastValidEntityTime.put(loc, System.currentTimeMillis());
                if (!powerable.isPowered()) {
                    powerable.setPowered(true);
                    block.setBlockData(powerable);
                    block.getState().update(true, true);
                }
            } else {
                // Power-off waits a full second after the last permitted sighting: last seen at
                // 10000 ms, a tick at 10950 keeps power and one at or after 11000 turns it off.
                // Without a sighting since the last clear, the plate is left as it is.
                Long lastValid = lastValidEntityTime.get(loc);
                if (lastValid != null && powerable.isPowered() &&
                    (System.currentTimeMillis() - lastValid) >= 1000) {
                    // Only power off if no valid entity has been present for 1 second
                    powerable.setPowered(false);
                    block.setBlockData(powerable);
                    block.getState().update(true, true);
                    lastValidEntityTime.remove(loc);
                }
            }
        }, 1L, 1L); // Check every tick for smooth power off

        // Stored so a later call, or the task itself, can cancel it.
        monitorTasks.put(loc, task);
    }

    /**
     * Stricter than the scans in the event handlers: after a box search around the plate centre,
     * an entity counts only if its feet are in the plate's own block. For a plate at (10,64,-3), a
     * player at (10.9,64.0,-2.1) counts, while one at (10.5,63.6,-2.5) is in block y 63 and is
     * skipped even if the box returns it.
     */
    private boolean hasValidEntity(Location loc) {
        // Get the exact center coordinates of the pressure plate
        double plateX = loc.getBlockX() + 0.5;
        double plateY = loc.getBlockY();
        double plateZ = loc.getBlockZ() + 0.5;

        // Check entities within a precise range
        for (Entity entity : loc.getWorld().getNearbyEntities(new Location(loc.getWorld(), plateX, plateY, plateZ), 0.5, 0.5, 0.5)) {
            // Check if entity's feet are within the pressure plate's horizontal area
            Location entityLoc = entity.getLocation();
            if (entityLoc.getBlockX() == loc.getBlockX() &&
                entityLoc.getBlockY() == plateY &&  // Entity must be at same Y level as plate
                entityLoc.getBlockZ() == loc.getBlockZ()) {
                
                if (entity instanceof Player) {
                    Player player = (Player) entity;
                    if (canInteractWithRedstone(player, loc)) {
                        return true;
                    }
                } else if (entity instanceof Item) {
                    // Items count only through the player who dropped them; mobs and other
                    // entities never count here.
                    Player thrower = thrownItems.get(entity.getUniqueId());
                    if (thrower != null && canInteractWithRedstone(thrower, loc)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
