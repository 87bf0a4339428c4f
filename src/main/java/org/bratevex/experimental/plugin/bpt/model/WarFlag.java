/*
 * Models a war flag that a player from an attacking town places against a defending town,
 * recording its base location and the time it was placed. buildStructure raises a three-block
 * column from the base upward and tags each block with plugin metadata. removeStructure clears the
 * same three positions, and isPartOfStructure tests a location against them.
 */
package org.bratevex.experimental.plugin.bpt.model;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.Plugin;

public class WarFlag {
    private final Location baseLocation;
    private final String attackingTown;
    private final String defendingTown;
    private final long placedTime;
    private final String placedBy;

    public WarFlag(Location baseLocation, String attackingTown, String defendingTown, String placedBy) {
        this.baseLocation = baseLocation;
        this.attackingTown = attackingTown;
        this.defendingTown = defendingTown;
        // The time is taken in epoch milliseconds when the object is made, not when buildStructure
        // runs.
        this.placedTime = System.currentTimeMillis();
        this.placedBy = placedBy;
    }

    public void buildStructure(Plugin plugin) {
        // Place fence at base
        Block base = baseLocation.getBlock();
        base.setType(Material.OAK_FENCE);
        // Tags the block with a true "warflag" value owned by this plugin, so the block can be
        // recognised as part of a flag.
        base.setMetadata("warflag", new FixedMetadataValue(plugin, true));

        // Place wool block above fence
        Block middle = baseLocation.clone().add(0, 1, 0).getBlock();
        middle.setType(Material.WHITE_WOOL);
        middle.setMetadata("warflag", new FixedMetadataValue(plugin, true));

        // Place torch on top
        Block top = baseLocation.clone().add(0, 2, 0).getBlock();
        top.setType(Material.TORCH);
        top.setMetadata("warflag", new FixedMetadataValue(plugin, true));
    }

    public void removeStructure() {
        // Each offset is built from a clone because Location.add changes the location in place and
        // baseLocation must stay fixed; the torch at +2 is cleared first, then the wool, then the
        // fence.
        baseLocation.clone().add(0, 2, 0).getBlock().setType(Material.AIR);
        baseLocation.clone().add(0, 1, 0).getBlock().setType(Material.AIR);
        baseLocation.getBlock().setType(Material.AIR);
    }

    public Location getBaseLocation() {
        return baseLocation;
    }

    public String getAttackingTown() {
        return attackingTown;
    }

    public String getDefendingTown() {
        return defendingTown;
    }

    public long getPlacedTime() {
        return placedTime;
    }

    public String getPlacedBy() {
        return placedBy;
    }

    public static boolean isWarFlagMaterial(Material material) {
        // Only the fence counts, so the flag's wool or torch block does not pass this check.
        return material == Material.OAK_FENCE;
    }

    public boolean isPartOfStructure(Location location) {
        // Location.equals compares world, exact coordinates, yaw and pitch, so the argument must
        // match baseLocation's offsets in all of these, not merely lie in the same block.
        return location.equals(baseLocation) || 
               location.equals(baseLocation.clone().add(0, 1, 0)) ||
               location.equals(baseLocation.clone().add(0, 2, 0));
    }
}
