package com.prilevik.railwaysuntold.worldgen.village;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

/**
 * Provides a fast-path bounds estimate for triggering early track generation.
 * This scans the chunks around the predicted village center to quickly
 * detect if a village is present and where its general bounds are.
 */
public class EarlyBoundsEstimate {

    private final ChunkPos predictedCenterChunk;
    private final int scanRadius;
    private final Set<Long> chunksInBounds;  // All chunk keys that should be scanned
    private final Set<Long> scannedChunks;   // Chunks that have been scanned
    private final Set<Long> chunksWithBuildings;  // Chunks that have buildings

    // Track bounds derived from scanned chunks with buildings
    private int minBuildingChunkX = Integer.MAX_VALUE;
    /**
     * These sentinels are only meaningful once a building chunk has been recorded.
     * getCurrentBounds returns null before that, so they never escape.
     */
    private int maxBuildingChunkX = Integer.MIN_VALUE;
    private int minBuildingChunkZ = Integer.MAX_VALUE;
    private int maxBuildingChunkZ = Integer.MIN_VALUE;

    // Flag to track if we've found enough to consider this a village
    private boolean earlyConfirmed;

    /**
     * Creates an estimate with all chunks in the scan radius marked for scanning.
     *
     * @param predictedCenter the predicted village center chunk
     * @param radius chunks to scan in each direction (e.g., 15 = 31x31 grid)
     */
    public EarlyBoundsEstimate(ChunkPos predictedCenter, int radius) {
        this.predictedCenterChunk = predictedCenter;
        this.scanRadius = radius;
        this.chunksInBounds = new HashSet<>();
        this.scannedChunks = new HashSet<>();
        this.chunksWithBuildings = new HashSet<>();
        this.earlyConfirmed = false;

        // Populate all chunks that should be scanned
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                chunksInBounds.add(ChunkPos.m_45589_(
                    predictedCenter.f_45578_ + dx,
                    predictedCenter.f_45579_ + dz
                ));
            }
        }
    }

    /**
     * Check if a chunk is in the scannable area.
     */
    public boolean isChunkInBounds(ChunkPos chunk) {
        // The key is rebuilt from the coordinates, so any ChunkPos with the same coordinates
        // matches.
        return chunksInBounds.contains(ChunkPos.m_45589_(chunk.f_45578_, chunk.f_45579_));
    }

    /**
     * Check if a chunk has already been scanned.
     */
    public boolean isChunkScanned(ChunkPos chunk) {
        return scannedChunks.contains(ChunkPos.m_45589_(chunk.f_45578_, chunk.f_45579_));
    }

    /**
     * Mark a chunk as scanned and record whether it has buildings.
     * Returns true if this triggered early confirmation.
     */
    public boolean markChunkScanned(ChunkPos chunk, boolean hasBuildings) {
        long key = ChunkPos.m_45589_(chunk.f_45578_, chunk.f_45579_);
        // There is no bounds check here. scanChunkForVillage checks isChunkInBounds before
        // calling.
        scannedChunks.add(key);

        if (hasBuildings) {
            chunksWithBuildings.add(key);

            // Update bounds
            minBuildingChunkX = Math.min(minBuildingChunkX, chunk.f_45578_);
            maxBuildingChunkX = Math.max(maxBuildingChunkX, chunk.f_45578_);
            minBuildingChunkZ = Math.min(minBuildingChunkZ, chunk.f_45579_);
            maxBuildingChunkZ = Math.max(maxBuildingChunkZ, chunk.f_45579_);

            // Early confirmation: any building found in our scan area
            // is strong evidence of an actual village
            if (!earlyConfirmed) {
                earlyConfirmed = true;
                return true;  // Just triggered confirmation
            }
        }

        return false;
    }

    /**
     * Check if early confirmation has been achieved.
     * This is true when at least one chunk with buildings has been found.
     */
    public boolean isEarlyConfirmed() {
        return earlyConfirmed;
    }

    /**
     * Get current bounds estimate based on scanned buildings.
     * Returns null if no buildings found yet.
     */
    public VillageBoundsScanner.VillageBounds getCurrentBounds() {
        if (chunksWithBuildings.isEmpty()) {
            return null;
        }

        // Covers only the building chunks seen so far, so the result can grow on later calls. With
        // an empty missing set, isComplete() reports true even though the scan may be partial.
        return new VillageBoundsScanner.VillageBounds(
            minBuildingChunkX, maxBuildingChunkX,
            minBuildingChunkZ, maxBuildingChunkZ,
            Set.of()  // Empty missing chunks - this is an estimate, not complete
        );
    }

    /**
     * Get all chunks that are in the scannable area.
     */
    public java.util.Set<ChunkPos> getChunksInBounds() {
        // A fresh set is built on every call, so changing it does not affect the estimate.
        java.util.Set<ChunkPos> result = new java.util.HashSet<>();
        for (long key : chunksInBounds) {
            result.add(new ChunkPos(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key)));
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format("EarlyBoundsEstimate[center=%s, radius=%d, scanned=%d/%d, buildings=%d, confirmed=%s]",
            predictedCenterChunk, scanRadius, scannedChunks.size(),
            chunksInBounds.size(), chunksWithBuildings.size(), earlyConfirmed);
    }
}
