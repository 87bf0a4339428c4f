/*
 * Records a named port tied to a region id, an owning town and a world location; it starts
 * unapproved, and only the owner town and the approval flag can change after construction.
 */
package org.bratevex.experimental.plugin.bpt.model;

import org.bukkit.Location;

public class Port {
    private String name;
    private int regionId;
    private String ownerTown;
    private boolean approved;
    private Location location;

    public Port(String name, int regionId, String ownerTown, Location location) {
        this.name = name;
        this.regionId = regionId;
        this.ownerTown = ownerTown;
        // Every new port waits for setApproved(true) before it counts as approved.
        this.approved = false;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public int getRegionId() {
        return regionId;
    }

    public String getOwnerTown() {
        return ownerTown;
    }

    public void setOwnerTown(String ownerTown) {
        this.ownerTown = ownerTown;
    }

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public Location getLocation() {
        return location;
    }
}
