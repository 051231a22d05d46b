package com.prilevik.railwaysuntold.worldgen.village;

import com.prilevik.railwaysuntold.util.chunk.ChunkCoordinateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Provides early-stage village detection.
 * <p>
 * Registers a predicted village center and scans chunks as they load, building
 * up a bounds estimate that is confirmed once a chunk with buildings is found.
 */
public class EarlyVillageDetectionService {

    // Thread-safe storage
    private static final Map<UUID, EarlyBoundsEstimate> activeEstimates = new ConcurrentHashMap<>();

    // Chunk -> Villages that need this chunk scanned
    private static final Map<Long, Set<UUID>> chunkToVillageInterest = new ConcurrentHashMap<>();

    // Default scan radius (chunks in each direction from predicted center)
    // 5 = 11x11 grid
    public static final int DEFAULT_SCAN_RADIUS = 5;

    /**
     * Register a village for early detection.
     *
     * @param villageId unique identifier for this village
     * @param predictedCenter the predicted village center chunk
     * @param scanRadius how many chunks to scan in each direction
     * @param level the server level (needed to scan already-loaded chunks)
     */
    public static void registerVillageForEarlyDetection(UUID villageId, ChunkPos predictedCenter,
                                                        int scanRadius, ServerLevel level) {
        if (villageId == null || predictedCenter == null) {
            return;
        }

        // Don't duplicate registrations
        if (activeEstimates.containsKey(villageId)) {
            return;
        }

        EarlyBoundsEstimate estimate = new EarlyBoundsEstimate(predictedCenter, scanRadius);
        activeEstimates.put(villageId, estimate);

        // Register all chunks in the scan area as "interested" in this village
        for (ChunkPos chunk : estimate.getChunksInBounds()) {
            long chunkKey = ChunkPos.m_45589_(chunk.f_45578_, chunk.f_45579_);
            chunkToVillageInterest
                .computeIfAbsent(chunkKey, k -> ConcurrentHashMap.newKeySet())
                .add(villageId);
        }

        // Handle already-loaded chunks immediately
        if (level != null) {
            for (ChunkPos chunk : estimate.getChunksInBounds()) {
                if (ChunkCoordinateUtil.getLoadedChunk(level, chunk.f_45578_, chunk.f_45579_) != null) {
                    // The confirmation result is discarded here.
                    scanChunkForVillage(level, villageId, chunk);
                }
            }
        }
    }

    /**
     * Get list of villages interested in scanning this chunk.
     *
     * @param loadedChunk the chunk that just loaded
     * @return list of village IDs that need this chunk scanned
     */
    public static List<UUID> getInterestedVillages(ChunkPos loadedChunk) {
        long chunkKey = ChunkPos.m_45589_(loadedChunk.f_45578_, loadedChunk.f_45579_);
        Set<UUID> interested = chunkToVillageInterest.get(chunkKey);

        if (interested == null || interested.isEmpty()) {
            return List.of();
        }

        // Returns a copy, so later registrations or removals do not change a list the caller is
        // iterating.
        return new ArrayList<>(interested);
    }

    /**
     * Scan a chunk for village content and update the relevant estimate.
     *
     * @param level the server level
     * @param villageId the village this chunk should contribute to
     * @param chunk the chunk to scan
     * @return true if this just triggered early confirmation
     */
    public static boolean scanChunkForVillage(ServerLevel level, UUID villageId, ChunkPos chunk) {
        EarlyBoundsEstimate estimate = activeEstimates.get(villageId);
        if (estimate == null) {
            return false;
        }

        // Skip if already scanned
        if (estimate.isChunkScanned(chunk)) {
            return false;
        }

        // Skip if not in bounds
        if (!estimate.isChunkInBounds(chunk)) {
            return false;
        }

        // Check if chunk has buildings using the existing VillageEdgeFinder logic
        Boolean isClear = VillageEdgeFinder.isChunkClear(level, chunk.f_45578_, chunk.f_45579_);

        // If we can't determine (null), don't mark as scanned - try again later
        if (isClear == null) {
            return false;
        }

        boolean hasBuildings = !isClear;

        // Update the estimate
        return estimate.markChunkScanned(chunk, hasBuildings);
    }

    /**
     * Get the current estimate for a village.
     */
    public static EarlyBoundsEstimate getEstimate(UUID villageId) {
        return activeEstimates.get(villageId);
    }

    /**
     * Remove a village from early detection tracking.
     */
    public static void unregisterVillage(UUID villageId) {
        if (villageId == null) {
            return;
        }

        // Interest lists are cleaned using the estimate's own chunk set, which is the same set
        // used at registration.
        EarlyBoundsEstimate estimate = activeEstimates.remove(villageId);
        if (estimate == null) {
            return;
        }

        // Remove from all chunk interest lists
        for (ChunkPos chunk : estimate.getChunksInBounds()) {
            long chunkKey = ChunkPos.m_45589_(chunk.f_45578_, chunk.f_45579_);
            Set<UUID> interested = chunkToVillageInterest.get(chunkKey);
            if (interested != null) {
                interested.remove(villageId);
                // Clean up empty sets
                if (interested.isEmpty()) {
                    chunkToVillageInterest.remove(chunkKey);
                }
            }
        }
    }

    /**
     * Clear all tracking data.
     */
    public static void clearAll() {
        // Estimates already handed to callers stay usable but are no longer updated through this
        // service.
        activeEstimates.clear();
        chunkToVillageInterest.clear();
    }
}
