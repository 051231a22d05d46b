package com.prilevik.railwaysuntold.worldgen.placement.village;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.chunk.ChunkCoordinateUtil;
import com.prilevik.railwaysuntold.worldgen.village.VillageInfo;
import com.prilevik.railwaysuntold.worldgen.village.VillageLocator;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Confirms predicted villages once their chunks are loaded.
 */
public class VillageConfirmationService {
    /**
     * Try to confirm a predicted village by looking for the actual village nearby.
     */
    @Nullable
    public static VillageInfo tryConfirmPredictedVillage(
            ServerLevel level, VillageInfo predictedVillage, RailwaysUntoldConfig config) {

        // Check if chunks near predicted location are loaded
        ChunkPos villageChunk = new ChunkPos(predictedVillage.center);
        // Only the chunk holding the predicted centre is checked. If it is not loaded, this
        // returns null, the same value as finding no village, so callers cannot tell the two cases
        // apart.
        if (ChunkCoordinateUtil.getLoadedChunk(level, villageChunk) == null) {
            return null; // Chunks not loaded yet
        }

        // Look for actual village within search radius of predicted location
        int searchRadius = 200;
        return VillageLocator.findNearestUnassignedVillage(
            level,
            predictedVillage.center,
            searchRadius,
            null,
            null,
            config
        );
    }
}
