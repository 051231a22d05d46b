package com.prilevik.railwaysuntold.worldgen.terrain;

import com.prilevik.railwaysuntold.worldgen.terrain.harness.TerrainAtlas;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Per-column terrain questions answered from the dimension's noise generator, so routes can
 * be planned through chunks that do not exist yet. Columns are cached; the caches are
 * concurrent, so sampling may run on several threads when the source allows it.
 * <p>
 * The columns come from a {@link TerrainAtlas}: {@link #forLevel} adapts the level's chunk
 * generator (surface of solid ground = ground height, surface including water = planner
 * height, water where the two differ); tests and harnesses pass their own atlas.
 */
public final class NoiseTerrainSampler {

    /** Ocean: water whose floor lies at least this deep below sea level... */
    private static final int OCEAN_MIN_DEPTH = 4;
    /** ...and that is still deep water this far away in at least three of four directions. */
    private static final int OCEAN_PROBE_DISTANCE = 48;

    private final TerrainAtlas atlas;
    private final int seaLevel;
    private final boolean concurrent;

    private final ConcurrentHashMap<Long, Integer> heights = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, Integer> floors = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, Boolean> water = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, Boolean> ocean = new ConcurrentHashMap<>();

    public NoiseTerrainSampler(TerrainAtlas atlas, int seaLevel, boolean concurrent) {
        this.atlas = atlas;
        this.seaLevel = seaLevel;
        this.concurrent = concurrent;
    }

    /** Sampler over the level's chunk generator (no chunk is loaded or generated). */
    public static NoiseTerrainSampler forLevel(ServerLevel level) {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState randomState = level.getChunkSource().randomState();
        TerrainAtlas atlas = new TerrainAtlas() {
            @Override
            public int groundHeight(int x, int z) {
                return generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, randomState);
            }

            @Override
            public int plannerHeight(int x, int z) {
                return generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, randomState);
            }

            @Override
            public boolean isWater(int x, int z) {
                return plannerHeight(x, z) > groundHeight(x, z);
            }

            @Override
            public int waterSurface(int x, int z) {
                return plannerHeight(x, z) - 1;
            }
        };
        return new NoiseTerrainSampler(atlas, generator.getSeaLevel(), true);
    }

    /** Surface height the planner sees (the water surface over water). */
    public int getBaseHeight(int x, int z) {
        return heights.computeIfAbsent(key(x, z), k -> atlas.plannerHeight(x, z));
    }

    /** Height of the solid ground (the bed under water). */
    public int getGroundHeight(int x, int z) {
        return floors.computeIfAbsent(key(x, z), k -> atlas.groundHeight(x, z));
    }

    public int getSeaLevel() {
        return seaLevel;
    }

    /** True where the column's surface is water. */
    public boolean hasWaterAtPosition(int x, int z) {
        return water.computeIfAbsent(key(x, z), k -> atlas.isWater(x, z));
    }

    /** Deep water that stays deep around the column: open sea rather than a river or pond. */
    public boolean isLikelyOcean(int x, int z) {
        return ocean.computeIfAbsent(key(x, z), k -> {
            if (!isDeepWater(x, z)) return false;
            int deep = 0;
            if (isDeepWater(x + OCEAN_PROBE_DISTANCE, z)) deep++;
            if (isDeepWater(x - OCEAN_PROBE_DISTANCE, z)) deep++;
            if (isDeepWater(x, z + OCEAN_PROBE_DISTANCE)) deep++;
            if (isDeepWater(x, z - OCEAN_PROBE_DISTANCE)) deep++;
            return deep >= 3;
        });
    }

    /** Water that is not open sea. */
    public boolean isLikelyRiver(int x, int z) {
        return hasWaterAtPosition(x, z) && !isLikelyOcean(x, z);
    }

    public boolean supportsConcurrentSampling() {
        return concurrent;
    }

    /** True when the column's height, and below the gate also its water check, are cached. */
    public boolean isColumnWarm(int x, int z, int waterGateY) {
        long k = key(x, z);
        Integer h = heights.get(k);
        if (h == null) return false;
        return h >= waterGateY || water.containsKey(k);
    }

    private boolean isDeepWater(int x, int z) {
        return hasWaterAtPosition(x, z) && getGroundHeight(x, z) <= seaLevel - OCEAN_MIN_DEPTH;
    }

    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
