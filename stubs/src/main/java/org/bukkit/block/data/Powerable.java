/* Stand-in for the Bukkit API (no registry serves it): only what BurlanProTowny calls. */
package org.bukkit.block.data;

/** A copy of a block's power state; Block.setBlockData puts it back. */
public class Powerable implements BlockData {
    private boolean powered;

    public Powerable(boolean powered) {
        this.powered = powered;
    }

    public boolean isPowered() {
        return powered;
    }

    public void setPowered(boolean powered) {
        this.powered = powered;
    }
}
