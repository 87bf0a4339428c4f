/* Stand-in for the Bukkit API (no registry serves it): only what BurlanProTowny calls. */
package org.bukkit.block;

/** Block changes apply at once here, so an update has nothing left to do. */
public class BlockState {
    /**
     * Always true; Bukkit returns false when force is off and the block type has changed.
     */
    public boolean update(boolean force, boolean applyPhysics) {
        return true;
    }
}
