package com.prilevik.railwaysuntold.worldgen.placement.decision;

import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;
import com.prilevik.railwaysuntold.worldgen.village.VillageEdgeFinder;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/**
 * Proximity Detection (priority 10).
 * Defers decisions when within 40 blocks of a village boundary without blocks visible
 * and the chunks around the village center are not all loaded.
 * Measures distance to the estimated village edge, not the center.
 */
public class VillageProximityRule implements PlacementRule {

    /** Distance to village boundary that triggers proximity detection */
    private static final int VILLAGE_BOUNDARY_STOP_DISTANCE = 40;

    /** Typical village radius - used to calculate distance to boundary */
    private static final int ESTIMATED_VILLAGE_RADIUS = 35;

    @Override
    public Optional<PlacementDecision> decide(DeciderContext context) {
        if (!context.head().getVillageState().hasTargetVillage()) {
            return Optional.empty();
        }

        BlockPos villageCenter = context.head().getVillageState().getTargetVillageCenter();
        if (villageCenter == null) {
            return Optional.empty();
        }

        int dx = Math.abs(context.start().getX() - villageCenter.getX());
        int dz = Math.abs(context.start().getZ() - villageCenter.getZ());
        // Chebyshev distance in X and Z, with height ignored, so the village area is treated as a
        // square.
        int distanceToCenter = Math.max(dx, dz);

        // Calculate distance to village boundary (edge), not center
        int distanceToBoundary = Math.max(0, distanceToCenter - ESTIMATED_VILLAGE_RADIUS);

        // For example, 70 blocks from the center gives 70 - 35 = 35, which is in range. Any
        // distance from center of 76 or more skips the rule.
        if (distanceToBoundary > VILLAGE_BOUNDARY_STOP_DISTANCE) {
            return Optional.empty();
        }

        boolean villageVisible =
            VillageEdgeFinder.canSeeVillageBlocks(context.level(), villageCenter);

        if (villageVisible) {
            return Optional.empty();
        }

        // Shifting right by 4 floor-divides block coordinates into chunk coordinates, including
        // negatives: block -1 is in chunk -1.
        int centerChunkX = villageCenter.getX() >> 4;
        int centerChunkZ = villageCenter.getZ() >> 4;
        Set<ChunkPos> villageChunks = new HashSet<>();
        // A 3x3 square of nine chunks centered on the village center's chunk.
        for (int chunkDx = -1; chunkDx <= 1; chunkDx++) {
            for (int chunkDz = -1; chunkDz <= 1; chunkDz++) {
                villageChunks.add(new ChunkPos(centerChunkX + chunkDx, centerChunkZ + chunkDz));
            }
        }

        // A null from getChunkNow counts as not loaded. One missing chunk is enough to defer.
        boolean allChunksLoaded = villageChunks.stream()
            .allMatch(chunk -> context.level().getChunkSource()
                .getChunkNow(chunk.x, chunk.z) != null);

        if (allChunksLoaded) {
            return Optional.empty();
        }

        // The deferral lists all nine chunks, including those already loaded.
        return Optional.of(PlacementDecision.deferForChunks(villageChunks));
    }

    @Override
    public String getName() {
        return "VillageProximity";
    }

    @Override
    public int getPriority() {
        return 10;
    }
}
