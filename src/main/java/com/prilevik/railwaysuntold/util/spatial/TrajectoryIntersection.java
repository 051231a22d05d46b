package com.prilevik.railwaysuntold.util.spatial;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Tests whether a planned straight track run crosses an obstacle's footprint, seen from above.
 */
public final class TrajectoryIntersection {

    private TrajectoryIntersection() {}

    /**
     * Whether the run from {@code start} to the block column ({@code endX}, {@code endZ}) passes
     * through any block column of {@code box} (Y is ignored). The run goes through block centres;
     * touching the box at a block edge or corner counts as crossing it.
     */
    public static boolean trajectoryIntersectsBox(BlockPos start, int endX, int endZ, BoundingBox box) {
        double x0 = start.getX() + 0.5;
        double z0 = start.getZ() + 0.5;
        double dx = endX - start.getX();
        double dz = endZ - start.getZ();

        // Liang-Barsky clipping of the segment against the box's XZ rectangle.
        double[] p = {-dx, dx, -dz, dz};
        double[] q = {x0 - box.minX(), box.maxX() + 1 - x0, z0 - box.minZ(), box.maxZ() + 1 - z0};
        double tEnter = 0.0;
        double tExit = 1.0;
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) {
                if (q[i] < 0) {
                    return false; // parallel to this edge and outside it
                }
            } else {
                double t = q[i] / p[i];
                if (p[i] < 0) {
                    tEnter = Math.max(tEnter, t);
                } else {
                    tExit = Math.min(tExit, t);
                }
            }
        }
        return tEnter <= tExit;
    }
}
