package com.prilevik.railwaysuntold.worldgen.planner.terrainfollow;

import com.prilevik.railwaysuntold.worldgen.terrain.NoiseTerrainSampler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Warms a {@link NoiseTerrainSampler}'s per-column caches in parallel ahead of the
 * serial cost-field sweep, so the sweep meets an already-warm cache.
 *
 * <p>Pool size: {@code min(8, availableProcessors - 2)}, at least 1. With a pool of 1
 * nothing is done (the sweep stays sequential). Threads are daemons and are only used for
 * samplers that {@link NoiseTerrainSampler#supportsConcurrentSampling support} concurrent
 * sampling.
 */
public final class TerrainSamplerPrefetch {

    private TerrainSamplerPrefetch() {}

    /** Parallel warm of a batch of columns (packed {@code x << 32 | z & 0xffffffffL}): each
     *  column not judged likely ocean gets its water check computed. Does nothing for fewer
     *  than {@link #MIN_CELLS_FOR_PARALLEL} columns. */
    public static void warmWaterColumns(NoiseTerrainSampler sampler, long[] packedXZ, int count) {
        // Nothing is warmed without concurrent-safe sampling or with a single worker; the sweep
        // then fills the caches itself.
        if (sampler == null || packedXZ == null || !sampler.supportsConcurrentSampling()
                || POOL_SIZE <= 1) {
            return;
        }
        if (count < MIN_CELLS_FOR_PARALLEL) {
            return;
        }
        // The count is bounded by the array length so a count larger than the array cannot index
        // past it.
        final int n = Math.min(count, packedXZ.length);
        final List<Future<?>> futures = new ArrayList<>(POOL_SIZE);
        // Work is split by stride: worker t takes indices t, t+POOL_SIZE, and so on. With 4
        // workers and 10 columns, worker 1 takes 1, 5 and 9. Each index is visited exactly once.
        for (int t = 0; t < POOL_SIZE; t++) {
            final int offset = t;
            futures.add(pool().submit(() -> {
                for (int i = offset; i < n; i += POOL_SIZE) {
                    // The arithmetic shift recovers a signed x, and the int cast keeps the low 32
                    // bits, which restores a negative z.
                    final int x = (int) (packedXZ[i] >> 32);
                    final int z = (int) packedXZ[i];
                    if (!sampler.isLikelyOcean(x, z)) {
                        sampler.hasWaterAtPosition(x, z);
                    }
                }
            }));
        }
        // This blocks until every worker finishes, so the caller's sweep starts after the warm-up.
        awaitAll(futures);
    }

    /** Pre-warm the sampler for every unblocked, not-yet-warm column of the cost field. */
    public static void prefetch(NoiseTerrainSampler sampler, TerrainCostField field) {
        if (sampler == null || field == null || !sampler.supportsConcurrentSampling()
                || POOL_SIZE <= 1) {
            return;
        }
        final int nx = field.nx(), nz = field.nz();
        final int seaLevel = sampler.getSeaLevel();
        // For example, with sea level 63 the gate is 71, and only columns whose base height is
        // below that get the water check.
        final int waterGateHeight = seaLevel
                + com.prilevik.railwaysuntold.worldgen.planner.terrainfollow.TerrainFollowWeights
                    .WATER_GATE_ABOVE_SEA_BLOCKS;
        // Collect unblocked columns that are not already warm, packed as x << 32 | z.
        final long[] warm = new long[nx * nz];
        int count = 0;
        for (int iz = 0; iz < nz; iz++) {
            for (int ix = 0; ix < nx; ix++) {
                if (field.isBlocked(field.index(ix, iz))) continue;
                final int x = field.worldX(ix), z = field.worldZ(iz);
                if (sampler.isColumnWarm(x, z, waterGateHeight)) continue;
                // Masking z stops a negative z from sign-extending over the x bits. Unmasked, z =
                // -1 would turn the whole value into -1.
                warm[count++] = ((long) x << 32) | (z & 0xFFFFFFFFL);
            }
        }
        if (count < MIN_CELLS_FOR_PARALLEL) return;
        final int nWarm = count;
        final List<Future<?>> water = new ArrayList<>(POOL_SIZE);
        for (int t = 0; t < POOL_SIZE; t++) {
            final int offset = t;
            water.add(pool().submit(() -> {
                // Heights are warmed for every column; the water check only for columns
                // below the water gate height.
                for (int i = offset; i < nWarm; i += POOL_SIZE) {
                    final int x = (int) (warm[i] >> 32), z = (int) warm[i];
                    // getBaseHeight runs for every column, which warms the height cache even when
                    // the water check is skipped.
                    if (sampler.getBaseHeight(x, z) < waterGateHeight) {
                        sampler.hasWaterAtPosition(x, z);
                    }
                }
            }));
        }
        awaitAll(water);
    }

    /** Worker count: leaves two processors free, capped at eight. */
    private static final int POOL_SIZE = Math.max(1,
            Math.min(8, Runtime.getRuntime().availableProcessors() - 2));
    private static final int MIN_CELLS_FOR_PARALLEL = 32;

    private static volatile ThreadPoolExecutor pool;

    /**
     * The executor is created lazily with double-checked locking; the volatile field publishes the
     * fully built executor to other threads.
     */
    private static ThreadPoolExecutor pool() {
        ThreadPoolExecutor p = pool;
        if (p == null) {
            synchronized (TerrainSamplerPrefetch.class) {
                p = pool;
                if (p == null) {
                    final java.util.concurrent.atomic.AtomicInteger n =
                            new java.util.concurrent.atomic.AtomicInteger();
                    p = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 30L, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<>(), r -> {
                        final Thread t = new Thread(r,
                                "RailwaysUntold-TerrainPrefetch-" + n.incrementAndGet());
                        t.setDaemon(true);
                        return t;
                    });
                    // Core threads exit after 30 s idle, and daemon threads never keep the JVM
                    // alive, so an idle pool holds no threads.
                    p.allowCoreThreadTimeOut(true);
                    pool = p;
                }
            }
        }
        return p;
    }

    private static void awaitAll(List<Future<?>> futures) {
        for (Future<?> f : futures) {
            try {
                f.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // On interrupt the flag is restored and waiting stops, while tasks already
                // submitted keep running.
                return;
            } catch (ExecutionException ignored) {
                // A failed warm-up is ignored; it only fills caches.
            }
        }
    }
}
