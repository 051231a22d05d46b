/*
 * Builds an approximate three-dimensional footprint of a city. It does a breadth-first flood fill
 * over chunks that the grid source reports as city, starting from the center chunk and staying
 * inside a square window sized from the city radius. Each reached chunk becomes a 16x16 box at
 * surfaceY: either a one-block street slab or a building box whose height comes from its floor
 * count. The building boxes and the union of all boxes go to PredictedVillageLayout.create, and
 * the street boxes are returned beside the layout.
 */
package com.prilevik.railwaysuntold.worldgen.integration.lostcities;

import com.prilevik.railwaysuntold.worldgen.village.PredictedVillageLayout;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class CityFootprint {
    private static final int MAX_RADIUS_CHUNKS = 24;
    private static final int BLOCKS_PER_FLOOR = 6;
    private static final int DEFAULT_BUILDING_HEIGHT = 24;

    private CityFootprint() {}

    public record CityBody(PredictedVillageLayout layout, List<BoundingBox> streets) {}

    // Flood-fills connected city chunks around the center, bounded by a window derived from the city radius.
    public static CityBody resolve(CityGridSource grid, int centerChunkX, int centerChunkZ, int surfaceY) {
        float radiusBlocks = grid.cityRadiusBlocks(centerChunkX, centerChunkZ);
        // The window is the radius in chunks, rounded up, plus one, clamped to 1..24. For example,
        // 100 blocks gives ceil(6.25)+1 = 8. Non-center chunks report a radius of 0, which gives a
        // window of 1.
        int windowChunks = Math.min(MAX_RADIUS_CHUNKS, Math.max(1, (int) Math.ceil(radiusBlocks / 16.0) + 1));
        Set<Long> visited = new HashSet<>();
        Deque<long[]> queue = new ArrayDeque<>();
        List<BoundingBox> buildings = new ArrayList<>();
        List<BoundingBox> streets = new ArrayList<>();
        List<BoundingBox> all = new ArrayList<>();
        // The center chunk is marked visited and classified without an isCity check. This keeps
        // `all` non-empty, so union always has at least one box.
        visited.add(pack(centerChunkX, centerChunkZ));
        queue.add(new long[]{centerChunkX, centerChunkZ});
        classifyChunk(grid, centerChunkX, centerChunkZ, surfaceY, buildings, streets, all);
        while (!queue.isEmpty()) {
            long[] chunk = queue.poll();
            int cx = (int) chunk[0];
            int cz = (int) chunk[1];
            for (int[] step : NEIGHBORS) {
                int nx = cx + step[0];
                int nz = cz + step[1];
                // The check uses Chebyshev distance from the center, so at most (2w+1)^2 chunks
                // are examined.
                if (Math.abs(nx - centerChunkX) > windowChunks || Math.abs(nz - centerChunkZ) > windowChunks) {
                    continue;
                }
                // visited.add runs before isCity, so non-city chunks are also recorded and never
                // queried twice. Only city chunks are expanded further.
                if (!visited.add(pack(nx, nz)) || !grid.isCity(nx, nz)) {
                    continue;
                }
                classifyChunk(grid, nx, nz, surfaceY, buildings, streets, all);
                queue.add(new long[]{nx, nz});
            }
        }
        BoundingBox total = union(all);
        PredictedVillageLayout layout = PredictedVillageLayout.create(new ChunkPos(centerChunkX, centerChunkZ), total, buildings);
        return new CityBody(layout, streets);
    }

    private static void classifyChunk(CityGridSource grid, int chunkX, int chunkZ, int surfaceY,
                                      List<BoundingBox> buildings, List<BoundingBox> streets, List<BoundingBox> all) {
        int minX = chunkX << 4;
        int minZ = chunkZ << 4;
        if (grid.isStreet(chunkX, chunkZ)) {
            // Box maxima are inclusive. The street slab spans blocks minX..minX+15 and
            // surfaceY..surfaceY+1.
            BoundingBox box = new BoundingBox(minX, surfaceY, minZ, minX + 15, surfaceY + 1, minZ + 15);
            streets.add(box);
            all.add(box);
            return;
        }
        int floors = grid.buildingFloors(chunkX, chunkZ);
        // Five floors give 30 blocks. Zero or a negative floor count falls back to 24.
        int height = floors > 0 ? floors * BLOCKS_PER_FLOOR : DEFAULT_BUILDING_HEIGHT;
        BoundingBox box = new BoundingBox(minX, surfaceY, minZ, minX + 15, surfaceY + height, minZ + 15);
        buildings.add(box);
        all.add(box);
    }

    private static final int[][] NEIGHBORS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /**
     * The sentinels start inverted and are only valid because callers pass a non-empty list.
     */
    private static BoundingBox union(List<BoundingBox> boxes) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BoundingBox b : boxes) {
            minX = Math.min(minX, b.minX());
            minY = Math.min(minY, b.minY());
            minZ = Math.min(minZ, b.minZ());
            maxX = Math.max(maxX, b.maxX());
            maxY = Math.max(maxY, b.maxY());
            maxZ = Math.max(maxZ, b.maxZ());
        }
        return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Puts x in the high 32 bits and z in the low 32 bits. Masking z stops a negative value from
     * sign-extending over x; for example, z = -1 contributes only 0xFFFFFFFF.
     */
    private static long pack(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
