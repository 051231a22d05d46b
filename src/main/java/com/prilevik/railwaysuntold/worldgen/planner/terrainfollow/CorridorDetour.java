package com.prilevik.railwaysuntold.worldgen.planner.terrainfollow;

import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Decides between following a terrain corridor and bridging toward the target
 * when the corridor turns back on itself.
 */
public final class CorridorDetour {

    private CorridorDetour() {
    }

    /**
     * How far the corridor sweeps BACKWARD (against the search-start -> target
     * bearing) at its furthest point — the size of a turnaround.
     */
    public static double maxBackwardExcursion(List<BlockPos> corridor, BlockPos searchStart, BlockPos target) {
        if (corridor == null || corridor.isEmpty()) return 0.0;
        double dx = target.getX() - searchStart.getX();
        double dz = target.getZ() - searchStart.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // Start and target share a column horizontally, so there is no bearing to project onto;
        // returning 0 also avoids dividing by zero.
        if (len < 1.0) return 0.0;
        double ux = dx / len;
        double uz = dz / len;
        // Starting at 0 means a corridor lying wholly ahead of the start reports 0, never a
        // negative value.
        double deepest = 0.0;
        for (BlockPos p : corridor) {
            double px = p.getX() - searchStart.getX();
            double pz = p.getZ() - searchStart.getZ();
            // Projection along the bearing; negative = behind the search start.
            double along = px * ux + pz * uz;
            // A cell 10 blocks behind the start along the bearing gives along = -10, so backward =
            // 10.
            double backward = -along;
            if (backward > deepest) deepest = backward;
        }
        return deepest;
    }

    /**
     * Whether the search should bridge toward the target instead of following
     * the corridor: only for targets more than 64 blocks away whose corridor
     * sweeps more than 48 blocks backward.
     */
    public static boolean shouldBridgeToward(List<BlockPos> corridor, BlockPos searchStart, BlockPos target) {
        // Only X and Z count, so a target straight above or below the start is never bridged
        // toward.
        double dx = target.getX() - searchStart.getX();
        double dz = target.getZ() - searchStart.getZ();
        double total = Math.sqrt(dx * dx + dz * dz);
        if (total <= TerrainFollowWeights.BACKWARD_DETOUR_MIN_ROUTE_BLOCKS) return false;
        // Bridge only when the corridor has to turn back on itself.
        return maxBackwardExcursion(corridor, searchStart, target) > TerrainFollowWeights.BACKWARD_DETOUR_LIMIT_BLOCKS;
    }
}
