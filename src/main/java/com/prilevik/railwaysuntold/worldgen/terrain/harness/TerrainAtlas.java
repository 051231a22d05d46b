package com.prilevik.railwaysuntold.worldgen.terrain.harness;

/**
 * Terrain queries for a column: where the ground is (built surface versus what the
 * planner sees), whether it is water, and an optional void band at that column.
 */
public interface TerrainAtlas {

    /** Built surface Y at a column. */
    int groundHeight(int x, int z);

    /** Planner-terms surface Y at a column - defaults to {@link #groundHeight}. */
    default int plannerHeight(int x, int z) {
        // Planner and built surface agree unless an implementation overrides this.
        return groundHeight(x, z);
    }

    /** True where the column is water. */
    boolean isWater(int x, int z);

    /** Y of the water surface at a column. */
    int waterSurface(int x, int z);

    /**
     * A vertical band at a column, {@code loY..hiY} inclusive, with a {@code fluid} flag.
     * {@code null} = a normal column; the default reports none.
     */
    default VoidBand voidBandAt(int x, int z) {
        return null;
    }

    /** A vertical band of a column; see {@link #voidBandAt}. */
    record VoidBand(int loY, int hiY, boolean fluid) {
        boolean contains(int y) {
            // Both ends are inclusive: a band 60..62 contains Y 60, 61 and 62.
            return y >= loY && y <= hiY;
        }
    }
}
