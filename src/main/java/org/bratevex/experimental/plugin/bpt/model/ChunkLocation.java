/*
 * Value type for a chunk's x and z coordinates, equal and hashed by both so it can serve as a map
 * or set key; toString gives "x,z", for example "3,-2".
 */
package org.bratevex.experimental.plugin.bpt.model;

import java.util.Objects;

public class ChunkLocation {
    private int x;
    private int z;

    public ChunkLocation(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChunkLocation)) return false;
        ChunkLocation other = (ChunkLocation) o;
        return x == other.x && z == other.z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, z);
    }

    @Override
    public String toString() {
        return x + "," + z;
    }
}
