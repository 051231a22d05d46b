package com.prilevik.railwaysuntold.worldgen.tracking;

import com.prilevik.railwaysuntold.util.core.TrackLogger;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1923;

/**
 * Tracks which chunks have track segments placed.
 */
public class TrackChunkTracker {

    /**
     * Maximum tracked chunks per dimension to prevent unbounded memory growth.
     * When reached, additional chunks won't be added.
     */
    private static final int MAX_CHUNKS_PER_DIMENSION = 50000;

    /**
     * Fast-path cache (positive matches only).
     * Maps dimension -> set of chunk positions with tracks.
     */
    private static final ConcurrentHashMap<String, Set<Long>> CHUNKS_WITH_TRACKS = new ConcurrentHashMap<>();

    /**
     * Marks a chunk as having track placed.
     *
     * @param dimensionKey The dimension identifier
     * @param chunkPos The chunk position
     */
    public static void markChunkWithTracks(String dimensionKey, class_1923 chunkPos) {
        // One set per dimension key. computeIfAbsent creates it only once even under concurrent
        // callers.
        Set<Long> chunks = CHUNKS_WITH_TRACKS.computeIfAbsent(dimensionKey,
                k -> ConcurrentHashMap.newKeySet());

        // Enforce memory cap - don't add more chunks if at limit
        if (chunks.size() >= MAX_CHUNKS_PER_DIMENSION && !chunks.contains(chunkPos.method_8324())) {
            // Reached only for chunks not yet tracked. Re-marking a tracked chunk at the cap adds
            // nothing and logs nothing.
            TrackLogger.warn("[TRACK-CHUNK-TRACKER] Dimension {} has reached max tracked chunks ({}), new chunk not added",
                    dimensionKey, MAX_CHUNKS_PER_DIMENSION);
            return;
        }

        // Duplicates collapse in the set, so repeated marks do not grow it.
        chunks.add(chunkPos.method_8324());
    }

    /**
     * Clears all chunk tracking data.
     */
    public static void clearAll() {
        // Drops the sets for every dimension, not just one.
        CHUNKS_WITH_TRACKS.clear();
    }
}
