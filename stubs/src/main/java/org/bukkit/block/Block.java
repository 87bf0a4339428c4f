/* Stand-in for the Bukkit API (no registry serves it): only what BurlanProTowny calls. */
package org.bukkit.block;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Powerable;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

/** One block of a world: its type, metadata and (for buttons and plates) power. */
public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    private boolean powered;
    private final Map<String, MetadataValue> metadata = new HashMap<>();

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
        this.powered = false;
    }

    public boolean isEmpty() {
        return type == Material.AIR;
    }

    public boolean isLiquid() {
        return false;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Chunk getChunk() {
        return new Chunk(x >> 4, z >> 4);
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    public BlockData getBlockData() {
        return new Powerable(powered);
    }

    public void setBlockData(BlockData data) {
        setBlockData(data, true);
    }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        // Only the powered flag is taken here; Bukkit's setBlockData replaces the block's whole
        // data, type included.
        this.powered = ((Powerable) data).isPowered();
    }

    public BlockState getState() {
        return new BlockState();
    }

    public void setMetadata(String key, MetadataValue value) {
        metadata.put(key, value);
    }

    public boolean hasMetadata(String key) {
        return metadata.containsKey(key);
    }

    /**
     * The plugin argument is ignored here; Bukkit removes only the value that plugin set under the
     * key.
     */
    public void removeMetadata(String key, Plugin plugin) {
        metadata.remove(key);
    }
}
