package com.prilevik.railwaysuntold.worldgen.planner.terrainfollow;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Reduces a dense cell path into a sparse list of corner waypoints, keeping only
 * the cells where the heading actually turns.
 *
 * <p>Corners closer than 32 blocks to the previously kept one are dropped, and
 * the target is always the final corner.
 */
public final class CorridorSimplifier {

    private CorridorSimplifier() {
    }

    /**
     * Always begins with start and ends on target. A null or single-cell path yields only those
     * two, or just one if they are equal.
     */
    public static List<BlockPos> toCorners(TerrainCostField field, int[] cellPath,
                                           BlockPos start, BlockPos target) {
        List<BlockPos> corners = new ArrayList<>();
        corners.add(start);
        if (cellPath != null && cellPath.length >= 2) {
            // Collect the cells at the heading change points.
            List<int[]> turnCells = collectTurnCells(field, cellPath);
            // Spacing is first measured from the start, so a turn within the spacing of the start
            // is dropped too.
            int lastKeptX = start.getX();
            int lastKeptZ = start.getZ();
            for (int[] c : turnCells) {
                int wx = field.worldX(c[0]);
                int wz = field.worldZ(c[1]);
                // Skip corners too close to the last kept point.
                if (Math.hypot(wx - lastKeptX, wz - lastKeptZ) < TerrainFollowWeights.MIN_CORNER_SPACING) continue;
                // Corners take the start's Y, not the terrain height at the cell.
                corners.add(new BlockPos(wx, start.getY(), wz));
                lastKeptX = wx;
                lastKeptZ = wz;
            }
        }
        // Always end exactly at the target.
        if (!corners.get(corners.size() - 1).equals(target)) {
            // The size check keeps the start from being removed when it is the only corner so far.
            if (corners.size() > 1) {
                BlockPos last = corners.get(corners.size() - 1);
                if (Math.hypot(last.getX() - target.getX(), last.getZ() - target.getZ()) < TerrainFollowWeights.MIN_CORNER_SPACING) {
                    corners.remove(corners.size() - 1);
                }
            }
            corners.add(target);
        }
        return corners;
    }

    /** Cells where the (dx,dz) step direction changes versus the previous step. */
    private static List<int[]> collectTurnCells(TerrainCostField field, int[] cellPath) {
        List<int[]> turns = new ArrayList<>();
        // signum yields only -1, 0 or 1, so this sentinel lets the first step set the heading
        // without recording a turn.
        int prevDx = Integer.MIN_VALUE;
        int prevDz = Integer.MIN_VALUE;
        for (int i = 1; i < cellPath.length; i++) {
            int ax = field.cellIx(cellPath[i - 1]);
            int az = field.cellIz(cellPath[i - 1]);
            int bx = field.cellIx(cellPath[i]);
            int bz = field.cellIz(cellPath[i]);
            int dx = Integer.signum(bx - ax);
            int dz = Integer.signum(bz - az);
            if (dx != prevDx || dz != prevDz) {
                if (prevDx != Integer.MIN_VALUE) {
                    // The cell before the change is the corner. For path (0,0),(1,0),(2,0),(2,1)
                    // this records (2,0).
                    turns.add(new int[]{ax, az});
                }
                prevDx = dx;
                prevDz = dz;
            }
        }
        return turns;
    }
}
