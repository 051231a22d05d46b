package com.prilevik.railwaysuntold.worldgen.planner.terrainfollow;

import com.prilevik.railwaysuntold.worldgen.terrain.NoiseTerrainSampler;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * A coarse landmass-reachability test, used to decide whether two points are on
 * the same ground without walking the whole coastline.
 *
 * <p>The land walk uses a coarse {@value #CELL}-block cell grid and a step cap:
 * it is a yes/no question, not a route. Each cell counts as land if ANY of a few
 * sub-samples is land, so a landmass sliced only slightly by a coastline is
 * still walked through.
 */
public final class LandConnectivity {

    /** Coarse cell size (blocks). */
    private static final int CELL = TerrainFollowWeights.CONNECTIVITY_CELL_SIZE;

    private static final int[] DX = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] DZ = {0, 1, 1, 1, 0, -1, -1, -1};

    private LandConnectivity() {
    }

    /**
     * True only if {@code target} is reached from {@code start} by a land-only
     * walk of at most {@code maxLandDistance / CELL} cell steps (at least one).
     *
     * @param maxLandDistance the land-only route must be no longer than this
     */
    public static boolean landConnectedWithin(NoiseTerrainSampler sampler,
                                              BlockPos start, BlockPos target,
                                              int maxLandDistance) {
        // Diagonal moves count as one step, so the walk may span up to about 1.41 times
        // maxLandDistance. Example: a distance of 10 cells allows 10 steps.
        int maxSteps = Math.max(1, maxLandDistance / CELL);
        // floorDiv keeps negative coordinates in the right cell: -1 maps to cell -1, not 0.
        int sx = Math.floorDiv(start.getX(), CELL);
        int sz = Math.floorDiv(start.getZ(), CELL);
        int tx = Math.floorDiv(target.getX(), CELL);
        int tz = Math.floorDiv(target.getZ(), CELL);
        // Points in the same cell count as connected without any sampling, even over ocean.
        if (sx == tx && sz == tz) return true;

        Set<Long> visited = new HashSet<>();
        // Each node is {packed cell, depth}.
        ArrayDeque<long[]> queue = new ArrayDeque<>();
        queue.add(new long[]{pack(sx, sz), 0});
        // The start cell itself is never tested for land.
        visited.add(pack(sx, sz));

        while (!queue.isEmpty()) {
            long[] node = queue.poll();
            int cx = unpackX(node[0]);
            int cz = unpackZ(node[0]);
            int depth = (int) node[1];
            if (cx == tx && cz == tz) return true;
            // A node at maxSteps is not expanded, so the target must be reached within maxSteps
            // moves.
            if (depth >= maxSteps) continue;
            for (int d = 0; d < DX.length; d++) {
                int nx = cx + DX[d];
                int nz = cz + DZ[d];
                long key = pack(nx, nz);
                // Cells are marked before the land test. cellHasLand depends only on the cell, so
                // a rejected cell never needs retesting.
                if (!visited.add(key)) continue;
                // The destination cell counts even if it is ocean, so the walk
                // can always finish on the target.
                boolean isTargetCell = (nx == tx && nz == tz);
                if (isTargetCell || cellHasLand(sampler, nx, nz)) {
                    queue.add(new long[]{key, depth + 1});
                }
            }
        }
        return false;
    }

    /** True if ANY sub-sample of the cell is land (so a partly-sliced mass is walkable). */
    private static boolean cellHasLand(NoiseTerrainSampler sampler, int cx, int cz) {
        final int n = TerrainFollowWeights.CONNECTIVITY_SUBSAMPLES;  // n*n samples per cell
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                // Samples sit at the centres of an n-by-n split. For a 64-block cell with n = 2,
                // the offsets are 16 and 48. Multiplying before dividing keeps integer rounding
                // small.
                int wx = cx * CELL + (2 * i + 1) * CELL / (2 * n);
                int wz = cz * CELL + (2 * j + 1) * CELL / (2 * n);
                if (!sampler.isLikelyOcean(wx, wz)) return true;
            }
        }
        return false;
    }

    private static long pack(int x, int z) {
        // Masking z stops a negative z from sign-extending over x's bits. unpackZ's int cast
        // restores the sign.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    private static int unpackX(long key) {
        return (int) (key >> 32);
    }

    private static int unpackZ(long key) {
        return (int) key;
    }
}
