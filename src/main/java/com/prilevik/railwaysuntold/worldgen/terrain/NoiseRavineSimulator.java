package com.prilevik.railwaysuntold.worldgen.terrain;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.util.core.TrackLogger;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.class_2919;
import net.minecraft.class_3532;
import net.minecraft.class_5819;
import net.minecraft.class_5820;

import org.slf4j.Logger;

/**
 * Simulates vanilla noise-based ravine generation to predict carving at any X,Z position.
 *
 * <p><b>CONTEXT:</b> The dimension creates ravines automatically using vanilla's
 * CAVES step. We cannot intercept this carving. To predict where ravines will be,
 * we reverse-engineer using the SAME random values and distance-to-wall logic.
 */
public class NoiseRavineSimulator {
    private static final Logger LOGGER = LogUtils.getLogger();

    // === Noise Carver Configuration ===

    // Probability that a chunk contains a canyon origin (1%)
    private static final float CANYON_PROBABILITY = 0.01F;

    // Y range for canyon origins (10 to 67)
    private static final int CANYON_Y_MIN = 10;
    private static final int CANYON_Y_MAX = 67;

    // Y scale multiplier for ravine cross-section
    private static final float Y_SCALE = 3.0F;

    // Vertical rotation range
    private static final float VERTICAL_ROTATION_MIN = -0.125F;
    private static final float VERTICAL_ROTATION_MAX = 0.125F;

    // Thickness distribution (TRAPEZOID with mode=2.0)
    private static final float THICKNESS_MIN = 0.0F;
    private static final float THICKNESS_MAX = 6.0F;
    private static final float THICKNESS_MODE = 2.0F;

    // Distance factor range
    private static final float DISTANCE_FACTOR_MIN = 0.75F;
    private static final float DISTANCE_FACTOR_MAX = 1.0F;

    // Horizontal radius factor
    private static final float HORIZONTAL_RADIUS_FACTOR_MIN = 0.75F;
    private static final float HORIZONTAL_RADIUS_FACTOR_MAX = 1.0F;


    // Vertical radius influence settings
    private static final float VERTICAL_RADIUS_DEFAULT_FACTOR = 1.0F;  // At wall: full Y scale
    private static final float VERTICAL_RADIUS_CENTER_FACTOR = 0.0F;   // At center: no Y scale

    // Width smoothness (interval for random consumption)
    private static final int WIDTH_SMOOTHNESS = 3;

    // Base number of path steps, scaled by the distance factor
    private static final int CARVE_RANGE_BLOCKS = 112;

    // Chunk radius to search for canyon origins
    private static final int SEARCH_RADIUS_CHUNKS = 8;

    // Seed offset for canyon carver (index 2 in carver list)
    private static final int CANYON_CARVER_INDEX = 2;

    /**
     * The predicted carving data for a single ravine point.
     */
    private record RavinePoint(double x, double y, double z, double horizontalRadius, double verticalRadius) {}

    private final long worldSeed;
    private final Long2ObjectOpenHashMap<List<RavinePoint>> ravineCache;
    private boolean cacheBuilt = false;
    private int cachedMinChunkX, cachedMinChunkZ, cachedMaxChunkX, cachedMaxChunkZ;

    public NoiseRavineSimulator(long worldSeed) {
        this.worldSeed = worldSeed;
        this.ravineCache = new Long2ObjectOpenHashMap<>();
    }

    /**
     * Predicts the floor Y of a ravine at the given X,Z position.
     *
     * @param x World X coordinate
     * @param z World Z coordinate
     * @return The Y level where ravine floor would be (lowest point of carving), or Integer.MAX_VALUE if no ravine
     */
    public int predictRavineFloor(int x, int z) {
        // Arithmetic shift floors toward negative infinity, so x = -1 maps to chunk -1, not 0.
        int chunkX = x >> 4;
        int chunkZ = z >> 4;

        // Check if we've precomputed for this area
        if (!cacheBuilt || chunkX < cachedMinChunkX || chunkX > cachedMaxChunkX ||
            chunkZ < cachedMinChunkZ || chunkZ > cachedMaxChunkZ) {
            // Build cache for this area
            buildCacheAround(chunkX, chunkZ);
        }

        // Integer.MAX_VALUE stays the result when no stored point covers this column.
        int lowestY = Integer.MAX_VALUE;

        // Check all cached ravine points to see if this X,Z is within carving radius
        for (int cx = chunkX - 8; cx <= chunkX + 8; cx++) {
            for (int cz = chunkZ - 8; cz <= chunkZ + 8; cz++) {
                // The key packing must match precomputeForArea, or lookups miss stored chunks.
                long key = packChunkCoords(cx, cz);
                List<RavinePoint> points = ravineCache.get(key);
                // Only chunks with a ravine origin get an entry, so a missing entry means no
                // origin there.
                if (points == null) continue;

                for (RavinePoint pt : points) {
                    // Check horizontal distance (X,Z only)
                    double dx = x - pt.x;
                    double dz = z - pt.z;
                    double distSq = dx * dx + dz * dz;
                    double radiusSq = pt.horizontalRadius * pt.horizontalRadius;

                    // Only X and Z are compared. A point counts whatever its Y, so a ravine far
                    // below still sets the floor.
                    if (distSq <= radiusSq) {
                        // This point is within horizontal range, check if its lowest carved Y is lower
                        int carveY = (int) (pt.y - pt.verticalRadius);
                        // The cast truncates toward zero, so 12.7 - 14.2 = -1.5 gives -1, not -2.
                        // The lowest value over all overlapping points wins.
                        if (carveY < lowestY) {
                            lowestY = carveY;
                        }
                    }
                }
            }
        }

        return lowestY;
    }

    /**
     * Precomputes all ravine origins and their carving data for a given area.
     */
    public void precomputeForArea(int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
        // Pads by 8 chunks so that every chunk predictRavineFloor scans around a block in the area
        // is simulated.
        int minCX = (minBlockX >> 4) - SEARCH_RADIUS_CHUNKS;
        int minCZ = (minBlockZ >> 4) - SEARCH_RADIUS_CHUNKS;
        int maxCX = (maxBlockX >> 4) + SEARCH_RADIUS_CHUNKS;
        int maxCZ = (maxBlockZ >> 4) + SEARCH_RADIUS_CHUNKS;

        long start = System.currentTimeMillis();
        int ravineCount = 0;

        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                long key = packChunkCoords(cx, cz);
                // Chunks without an origin are never stored, so they are simulated again on every
                // call.
                if (ravineCache.containsKey(key)) continue;

                List<RavinePoint> points = simulateChunkRavine(cx, cz);
                if (points != null) {
                    ravineCache.put(key, points);
                    ravineCount++;
                }
            }
        }

        // The bounds are replaced, not merged. Earlier entries stay in ravineCache, but only this
        // rectangle counts as built.
        this.cachedMinChunkX = minCX;
        this.cachedMinChunkZ = minCZ;
        this.cachedMaxChunkX = maxCX;
        this.cachedMaxChunkZ = maxCZ;
        this.cacheBuilt = true;

        long elapsed = System.currentTimeMillis() - start;
        // Counts every chunk in the range, including ones skipped because they were already
        // cached.
        int totalChunks = (maxCX - minCX + 1) * (maxCZ - minCZ + 1);
        TrackLogger.info("[RAVINE-SIM] Simulated {} chunks in {}ms, found {} ravine origins",
                totalChunks, elapsed, ravineCount);
    }

    /**
     * Builds cache around a chunk position when cache miss occurs.
     */
    private void buildCacheAround(int centerChunkX, int centerChunkZ) {
        // Example: center chunk 0 gives blocks -160..160, which precomputeForArea widens to chunks
        // -18..18. Any lookup center within 10 chunks then stays inside the built bounds.
        int radius = SEARCH_RADIUS_CHUNKS + 2;  // Extra margin
        int minBX = (centerChunkX - radius) << 4;
        int minBZ = (centerChunkZ - radius) << 4;
        int maxBX = (centerChunkX + radius) << 4;
        int maxBZ = (centerChunkZ + radius) << 4;
        precomputeForArea(minBX, minBZ, maxBX, maxBZ);
    }

    /**
     * Simulates ravine generation for a single chunk.
     * Returns list of carving points, or null if no ravine origin in this chunk.
     */
    @Nullable
    private List<RavinePoint> simulateChunkRavine(int chunkX, int chunkZ) {
        // A fresh source per chunk keeps each chunk's result independent of the order chunks are
        // simulated in. The 0L seed is replaced on the next line.
        class_2919 random = new class_2919(new class_5820(0L));
        // The seed depends only on the world seed, carver index 2 and the chunk coordinates, so
        // the same chunk always gives the same ravine.
        random.method_12663(worldSeed + CANYON_CARVER_INDEX, chunkX, chunkZ);

        // Check if this chunk has a canyon origin
        if (random.method_43057() > CANYON_PROBABILITY) {
            return null;  // No ravine in this chunk
        }

        // Calculate ravine origin position
        double originX = (chunkX << 4) + random.method_43048(16);
        // Draw order X, Y, Z must stay as is. Y is inclusive, so origins fall in 10..67.
        int originY = sampleUniformInt(random, CANYON_Y_MIN, CANYON_Y_MAX);
        double originZ = (chunkZ << 4) + random.method_43048(16);

        // Ravine shape parameters
        float yaw = random.method_43057() * ((float) Math.PI * 2.0F);
        float pitch = sampleUniformFloat(random, VERTICAL_ROTATION_MIN, VERTICAL_ROTATION_MAX);
        double yScale = Y_SCALE;
        float thickness = sampleTrapezoidFloat(random, THICKNESS_MIN, THICKNESS_MAX, THICKNESS_MODE);
        float distanceFactor = sampleUniformFloat(random, DISTANCE_FACTOR_MIN, DISTANCE_FACTOR_MAX);
        // Example: a factor of 0.75 gives (int)(112 * 0.75) = 84 steps, and values near 1.0 give
        // up to 111 or 112.
        int branchCount = (int) (CARVE_RANGE_BLOCKS * distanceFactor);

        // Create carving context seed
        long doCarveContextSeed = random.method_43055();

        // Now trace the ravine path
        return traceRavinePath(doCarveContextSeed, originX, originY, originZ,
                thickness, yaw, pitch, branchCount, yScale);
    }

    /**
     * Traces the ravine path using a seeded random source for realistic variation.
     *
     * <p><b>CRITICAL:</b> Initialize widthFactors with the EXACT same consumption pattern
     * as the original to maintain random state synchronization.
     */
    private List<RavinePoint> traceRavinePath(long seed, double x, double y, double z,
            float thickness, float yaw, float pitch, int branchCount, double yScale) {

        // The path uses its own source, seeded from the value drawn last in simulateChunkRavine.
        class_5819 random = class_5819.method_43049(seed);
        List<RavinePoint> points = new ArrayList<>();

        // Initialize width factors - must consume exact same random values as original
        // NOTE: We don't need to store the widthFactors array, just consume the random values
        int genDepth = 384;
        // The values are discarded. This call only advances the random state, and genDepth 384
        // sets how far.
        consumeWidthFactorRandom(random, genDepth);

        float yawMomentum = 0.0F;
        float pitchMomentum = 0.0F;

        for (int i = 0; i < branchCount; i++) {
            // Horizontal radius - uses sine curve for smooth ends
            double horizontalRadius = 1.5D + (double) (class_3532.method_15374((float) i * (float) Math.PI / (float) branchCount) * thickness);
            // The sine is 0 at i = 0 and peaks mid-path. With thickness 2 the middle radius is 3.5
            // before the 0.75..1 factor.
            horizontalRadius *= (double) sampleUniformFloat(random, HORIZONTAL_RADIUS_FACTOR_MIN, HORIZONTAL_RADIUS_FACTOR_MAX);

            // Vertical radius with sine smooth ends
            double verticalRadius = horizontalRadius * yScale;
            // progress is 0 at both ends and 1 at the midpoint.
            float progress = 1.0F - class_3532.method_15379(0.5F - (float) i / (float) branchCount) * 2.0F;
            // With a center factor of 0 this is always 1.0, so the vertical radius is the
            // horizontal radius times 3 times a 0.75..1 draw. Example: 3.0 becomes 9.0 before that
            // draw.
            float verticalFactor = VERTICAL_RADIUS_DEFAULT_FACTOR + VERTICAL_RADIUS_CENTER_FACTOR * progress;
            verticalRadius = verticalFactor * verticalRadius * sampleUniformFloat(random, 0.75F, 1.0F);

            float cosPitch = class_3532.method_15362(pitch);
            float sinPitch = class_3532.method_15374(pitch);
            // The position moves before the point is stored, so the first recorded point is one
            // step from the origin.
            x += (double) (class_3532.method_15362(yaw) * cosPitch);
            y += (double) sinPitch;
            z += (double) (class_3532.method_15374(yaw) * cosPitch);

            // Pitch decays by 0.7 each step, so paths level out unless momentum pushes them.
            pitch *= 0.7F;
            pitch += pitchMomentum * 0.05F;
            yaw += yawMomentum * 0.05F;
            pitchMomentum *= 0.8F;
            yawMomentum *= 0.5F;
            // Three draws each for pitch and then yaw, in this order. Reordering them shifts every
            // later value.
            pitchMomentum += (random.method_43057() - random.method_43057()) * random.method_43057() * 2.0F;
            yawMomentum += (random.method_43057() - random.method_43057()) * random.method_43057() * 4.0F;


            // 75% chance to carve (skip 25%) - matches original 'random.nextInt(4) == 0' check
            if (random.method_43048(4) != 0) {
                // Store this carving point
                // Note: The original also checks for collision with terrain, but for Y prediction
                // we just track all points as potential carving locations
                points.add(new RavinePoint(x, y, z, horizontalRadius, verticalRadius));
            }
        }

        // Can be empty if every step is skipped. The caller still stores it, because it is
        // non-null.
        return points;
    }

    /**
     * Consumes the same random values as the original widthFactors initialization:
     * two floats at the first step and at every step where a roll of the width
     * smoothness interval comes up zero.
     */
    private void consumeWidthFactorRandom(class_5819 random, int genDepth) {
        for (int j = 0; j < genDepth; j++) {
            // j == 0 short-circuits, so step 0 takes two floats without a roll. Steps 1..383 roll
            // first and take two more only on 0.
            if (j == 0 || random.method_43048(WIDTH_SMOOTHNESS) == 0) {
                random.method_43057();  // rand.nextFloat()
                random.method_43057();  // nested nextFloat()
            }
        }
    }

    // === Uniform Distribution Helpers ===

    /**
     * Samples from a uniform float distribution in [min, max).
     */
    private static float sampleUniformFloat(class_5819 random, float min, float max) {
        return class_3532.method_32750(random, min, max);
    }

    /**
     * Samples from a uniform int distribution in [min, max].
     * Equivalent to UniformInt.
     */
    private static int sampleUniformInt(class_5819 random, int min, int max) {
        return class_3532.method_32751(random, min, max);
    }

    /**
     * Samples from a trapezoid float distribution.
     */
    private static float sampleTrapezoidFloat(class_5819 random, float min, float max, float plateau) {
        float range = max - min;
        float halfPlateau = plateau / 2.0F;
        float triangleBase = range - plateau;
        float halfTriBase = triangleBase / 2.0F;
        float midpoint = (min + max) / 2.0F;
        // Example with 0..6 and plateau 2: triangleBase 4, halfTriBase 2, so the result is f1*4 +
        // f2*2. If both draws lie in [0,1), the result lies in [0,6).
        float triangular = random.method_43057() * (halfTriBase + plateau) + random.method_43057() * halfTriBase;
        return min + triangular;
    }

    // === Utility ===

    private static long packChunkCoords(int cx, int cz) {
        // Masking cz keeps a negative cz from sign-extending over cx. For example, cz = -1 only
        // fills the low 32 bits.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    /**
     * Clears the ravine cache.
     */
    public void clearCache() {
        ravineCache.clear();
        // Resetting the flag makes the next prediction rebuild around its own chunk.
        cacheBuilt = false;
    }
}
