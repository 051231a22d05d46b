package com.prilevik.railwaysuntold.worldgen.village;

import com.prilevik.railwaysuntold.util.chunk.ChunkBounds;
import com.prilevik.railwaysuntold.util.chunk.ChunkCoordinateUtil;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Scans village bounds by exploring chunks radiating outward from the village center
 * using flood fill. Only scans chunks that are already loaded.
 */
public class VillageBoundsScanner {

    // Maximum scan distance in chunks from center
    private static final int MAX_SCAN_DISTANCE = 15;

    /**
     * An inclusive chunk rectangle. Width is max - min + 1, so a single chunk is 1x1.
     */
    public static class VillageBounds {
        public final int minChunkX;
        public final int maxChunkX;
        public final int minChunkZ;
        public final int maxChunkZ;
        public final int widthChunksX;
        public final int widthChunksZ;
        private final Set<ChunkPos> missingChunks;
        private final boolean empty; // True if this represents an empty village (just center chunk)

        public VillageBounds(int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ,
                            Set<ChunkPos> missingChunks) {
            this(minChunkX, maxChunkX, minChunkZ, maxChunkZ, missingChunks, false);
        }

        public VillageBounds(int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ,
                            Set<ChunkPos> missingChunks, boolean empty) {
            this.minChunkX = minChunkX;
            this.maxChunkX = maxChunkX;
            this.minChunkZ = minChunkZ;
            this.maxChunkZ = maxChunkZ;
            this.widthChunksX = maxChunkX - minChunkX + 1;
            this.widthChunksZ = maxChunkZ - minChunkZ + 1;
            // A null set is stored as empty, so isComplete() reports true.
            this.missingChunks = missingChunks != null ? missingChunks : Set.of();
            this.empty = empty;
        }

        /**
         * Check if all chunks were successfully scanned.
         * @return true if no chunks were missing during scan
         */
        public boolean isComplete() {
            return missingChunks.isEmpty();
        }

        /**
         * Check if this is an empty village (just center chunk, no extent found).
         * @return true if village has only center chunk
         */
        public boolean isEmpty() {
            return empty;
        }

        /**
         * Get the chunks that were missing/unloaded during interior chunk scanning.
         * An unloaded chunk is treated as non-village, so these chunks don't expand
         * the village bounds.
         */
        public Set<ChunkPos> getMissingChunks() {
            return missingChunks;
        }

        @Override
        public String toString() {
            return String.format("VillageBounds[X:%d-%d, Z:%d-%d, size:%dx%d chunks]",
                    minChunkX, maxChunkX, minChunkZ, maxChunkZ, widthChunksX, widthChunksZ);
        }

        /**
         * Convert to ChunkBounds for storage in persistent tracking.
         */
        public ChunkBounds toChunkBounds() {
            return new ChunkBounds(
                    minChunkX, maxChunkX, minChunkZ, maxChunkZ);
        }

        /**
         * Convert to formatted string for chat output (compass-relative).
         */
        public String toChatString() {
            // North is minimum Z and east is maximum X, following Minecraft's axes.
            return String.format("N:%d S:%d E:%d W:%d | Size: %dx%d chunks",
                    minChunkZ, maxChunkZ, maxChunkX, minChunkX, widthChunksX, widthChunksZ);
        }
    }

    /**
     * Scan village bounds using flood fill exploration.
     * Starts from the village center and explores outward in all directions,
     * checking each chunk for village buildings.
     *
     * Stops expanding when a LOADED chunk is found with no village buildings.
     * Tracks any chunks that were missing/unloaded during the scan.
     *
     * @param level      The server level
     * @param villageCenter The village center position
     * @param chunkExclusionFilter Optional filter to exclude chunks (e.g., already serviced villages).
     *                             Takes ChunkX, ChunkZ. If returns true, chunk is excluded from scan.
     *                             Can be null to include all chunks.
     * @return Village bounds in chunk coordinates, with any missing chunks tracked
     */
    public static VillageBounds scanVillageBounds(ServerLevel level, BlockPos villageCenter,
                                                   BiPredicate<Integer, Integer> chunkExclusionFilter) {
        int centerChunkX = ChunkCoordinateUtil.getChunkX(villageCenter.getX());
        int centerChunkZ = ChunkCoordinateUtil.getChunkZ(villageCenter.getZ());

        // Flood fill tracking
        Set<Long> visited = new HashSet<>();
        Set<Long> villageChunks = new HashSet<>(); // Chunks with village buildings
        Set<ChunkPos> missingChunks = new HashSet<>();

        // Queue for BFS flood fill
        Queue<ChunkPos> toCheck = new ArrayDeque<>();
        toCheck.add(new ChunkPos(centerChunkX, centerChunkZ));

        while (!toCheck.isEmpty()) {
            var pos = toCheck.poll();
            int chunkX = pos.x;
            int chunkZ = pos.z;
            long key = ChunkPos.asLong(chunkX, chunkZ);

            // A chunk can be queued by several neighbours, and the visited set processes it only
            // once.
            if (visited.contains(key)) continue;
            visited.add(key);

            // Check distance limit
            if (Math.abs(chunkX - centerChunkX) > MAX_SCAN_DISTANCE ||
                Math.abs(chunkZ - centerChunkZ) > MAX_SCAN_DISTANCE) {
                continue;
            }

            // Skip chunks excluded by the filter
            if (chunkExclusionFilter != null && chunkExclusionFilter.test(chunkX, chunkZ)) {
                continue;
            }

            // Check if chunk is clear (no buildings)
            Boolean isClear = VillageEdgeFinder.isChunkClear(level, chunkX, chunkZ);

            // Unloaded chunks are not revisited later in this scan, so a village beyond one may be
            // cut short.
            if (isClear == null) {
                // Chunk not loaded/missing - don't expand village bounds through it.
                missingChunks.add(new ChunkPos(chunkX, chunkZ));
                continue;
            }

            // Only building chunks spread the fill, and only orthogonally. If the center chunk is
            // clear, nothing is found even when buildings are nearby.
            if (!isClear) {
                // Has village buildings - include in bounds and continue BFS
                villageChunks.add(key);

                // Add 4 orthogonal neighbors to queue
                toCheck.add(new ChunkPos(chunkX + 1, chunkZ));
                toCheck.add(new ChunkPos(chunkX - 1, chunkZ));
                toCheck.add(new ChunkPos(chunkX, chunkZ + 1));
                toCheck.add(new ChunkPos(chunkX, chunkZ - 1));
            }
        }
        // If chunk is clear (no village buildings), we just don't include it in bounds

        // Calculate min/max bounds from village chunks found
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;

        for (long key : villageChunks) {
            int x = ChunkPos.getX(key);
            int z = ChunkPos.getZ(key);
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minZ = Math.min(minZ, z);
            maxZ = Math.max(maxZ, z);
        }

        // If no village buildings found, the village has no extent - just the center chunk
        if (villageChunks.isEmpty()) {
            // Return bounds containing only the center chunk
            // Use empty=true flag so caller knows this village has no extent
            return new VillageBounds(centerChunkX, centerChunkX, centerChunkZ, centerChunkZ,
                                     missingChunks, true);
        }

        // This is the bounding rectangle of the connected building chunks. It can include clear
        // chunks, such as the inside corner of an L shape.
        return new VillageBounds(minX, maxX, minZ, maxZ, missingChunks);
    }

}
