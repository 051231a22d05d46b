package com.prilevik.railwaysuntold.worldgen.planner.terrainfollow;

import com.prilevik.railwaysuntold.worldgen.terrain.NoiseTerrainSampler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Walks from the start to the target via island stepping stones, producing a
 * list of corners from start to target.
 *
 * <p>From the current stone, scan toward the target for the nearest land close
 * to the line and hop to it; when none is in range, advance along the line and
 * scan again.
 */
public final class IslandHopper {

    private IslandHopper() {
    }

    /**
     * Always begins with start and ends with target. Stones in between carry their base height as
     * Y.
     */
    public static List<BlockPos> hop(NoiseTerrainSampler sampler,
                                     BlockPos start, BlockPos target) {
        List<BlockPos> corners = new ArrayList<>();
        corners.add(start);
        BlockPos current = start;
        int hops = 0;
        // Hard cap on the number of island stones.
        final int maxHops = 24;
        // Only found islands count toward the cap. Advances do not, but each cuts the remaining
        // distance by about 768, so the loop still ends.
        while (hops < maxHops) {
            double remaining = horizontalDistance(current, target);
            // The nearest ring findNextIsland probes is also 64 blocks out.
            if (remaining <= 64.0) break;  // close enough to finish at the target
            // Scan up to 768 blocks toward the target, or to the target if nearer.
            int scan = (int) Math.min(768, remaining);
            BlockPos island = findNextIsland(sampler, current, target, scan);
            if (island != null) {
                corners.add(island);
                current = island;
                hops++;
                continue;
            }
            if (remaining > 768) {
                // No island in scan range: advance a full scan range toward the target.
                current = advanceToward(current, target, 768);
                continue;
            }
            // No land was found within one scan range of the target, so the route finishes
            // straight to it.
            break;
        }
        // The finish: the last stone connects straight to the real target.
        if (!corners.get(corners.size() - 1).equals(target)) {
            corners.add(target);
        }
        return corners;
    }

    /**
     * The nearest non-ocean point along the current -> target line, between 64
     * blocks and {@code scanRange} ahead and up to 128 blocks to either side,
     * preferring the smallest sideways offset at the nearest distance; or
     * {@code null} if none is found.
     */
    private static BlockPos findNextIsland(NoiseTerrainSampler sampler, BlockPos current,
                                           BlockPos target, int scanRange) {
        double dx = target.getX() - current.getX();
        double dz = target.getZ() - current.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0) return null;
        double ux = dx / len;
        double uz = dz / len;
        // Rings along the line every 24 blocks, each probed at sideways offsets
        // of the same spacing on both sides of the line.
        final int step = 24;
        // With 24-block spacing the sideways probes are 0 and ±24 through ±120, which is 11 per
        // ring. A full 768 scan has 30 rings, from 64 to 760.
        for (int f = 64; f <= scanRange; f += step) {
            BlockPos best = null;
            int bestDeviation = Integer.MAX_VALUE;
            for (int l = 0; l <= 128; l += step) {
                for (int sign : (l == 0 ? new int[]{0} : new int[]{-1, 1})) {
                    // (-uz, ux) is the unit perpendicular to the line, so sign * l is the sideways
                    // offset in blocks.
                    int wx = (int) Math.round(current.getX() + ux * f + (-uz) * (sign * l));
                    int wz = (int) Math.round(current.getZ() + uz * f + (ux) * (sign * l));
                    // Offsets grow, so the first land found in a ring has the smallest deviation.
                    // At equal offset the -1 side wins because the check is strict.
                    if (!sampler.isLikelyOcean(wx, wz) && l < bestDeviation) {
                        bestDeviation = l;
                        best = new BlockPos(wx, sampler.getBaseHeight(wx, wz), wz);
                    }
                }
            }
            // The first ring with any land wins, so nearness along the line beats a smaller
            // deviation.
            if (best != null) return best;
        }
        return null;
    }

    private static BlockPos advanceToward(BlockPos current, BlockPos target, int distance) {
        double dx = target.getX() - current.getX();
        double dz = target.getZ() - current.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // When the two points coincide horizontally, current is returned unchanged and the
        // division is avoided.
        if (len < 1.0) return current;
        return new BlockPos(
            (int) Math.round(current.getX() + dx / len * distance),
            current.getY(),
            (int) Math.round(current.getZ() + dz / len * distance));
    }

    private static double horizontalDistance(BlockPos a, BlockPos b) {
        double dx = b.getX() - a.getX();
        double dz = b.getZ() - a.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }
}
