/* Stand-in for the Bukkit API (no registry serves it): only what BurlanProTowny calls. */
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/** Blocks kept in a map (air where nothing was set); particles are counted. */
public class World {
    private final String name;
    private final Map<Location, Block> blocks = new HashMap<>();
    private int particles;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(new Location(this, x, y, z), l -> new Block(this, x, y, z));
    }

    public Collection<Entity> getNearbyEntities(Location location, double dx, double dy, double dz) {
        List<Entity> found = new ArrayList<>();
        // Only online players are searched here; Bukkit's World covers every kind of entity in the
        // box.
        for (Entity entity : Bukkit.getOnlinePlayers()) {
            Location l = entity.getLocation();
            if (l.getWorld() == this && Math.abs(l.getX() - location.getX()) <= dx
                    && Math.abs(l.getY() - location.getY()) <= dy && Math.abs(l.getZ() - location.getZ()) <= dz) {
                found.add(entity);
            }
        }
        return found;
    }

    public void spawnParticle(Particle particle, double x, double y, double z, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        // The particles are only counted here; Bukkit sends them to nearby players.
        particles += count;
    }

    public int getParticleCount() {
        return particles;
    }

    @Override
    public String toString() {
        return name;
    }
}
