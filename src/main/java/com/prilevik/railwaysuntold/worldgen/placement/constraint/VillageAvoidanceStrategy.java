/*
 * Decides whether a track head must curve around village ground ahead of it. Serviced-village
 * bounds are checked first, and only if they yield nothing is the destination chunk tested for
 * village structures. In both cases a padded box is handed to AvoidanceCurveCalculator. Heads
 * already in a tunnel are never diverted, and a head exiting a village ignores serviced bounds. A
 * blocked chunk within 200 blocks (Manhattan, X/Z) of the head's own target village is let
 * through.
 */
package com.prilevik.railwaysuntold.worldgen.placement.constraint;

import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.placement.AvoidanceCurveCalculator;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;
import com.prilevik.railwaysuntold.worldgen.village.ServicedVillageBoundsTracker;
import com.prilevik.railwaysuntold.worldgen.village.VillageEdgeFinder;
import com.prilevik.railwaysuntold.worldgen.village.VillageTargetingSavedData;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Avoidance strategy that calculates curves around villages.
 */
public final class VillageAvoidanceStrategy implements AvoidanceStrategy {

    private static final int PRIORITY = 1;

    @Override
    public int getPriority() {
        return PRIORITY;
    }

    @Override
    public Optional<PlacementDecision> apply(AvoidanceContext context) {
        Optional<PlacementDecision> result = checkServicedVillageAvoidance(context);
        if (result.isPresent()) {
            return result;
        }
        return checkNonAssignedVillageAvoidance(context);
    }

    /**
     * Avoid serviced villages by bounds.
     */
    private Optional<PlacementDecision> checkServicedVillageAvoidance(AvoidanceContext context) {
        if (context.alreadyInTunnel()) {
            return Optional.empty();
        }

        VillageTargetingSavedData villageData = VillageTargetingSavedData.get(context.level());
        ServicedVillageBoundsTracker servicedBoundsTracker = villageData.getServicedBoundsTracker();

        // Looked up by destination chunk coordinates; null means that chunk lies in no serviced
        // village.
        ServicedVillageBoundsTracker.VillageBounds servicedVillage =
                servicedBoundsTracker.getServicedVillageAt(context.destChunkX(), context.destChunkZ());

        if (servicedVillage == null) {
            return Optional.empty();
        }

        // A head that is leaving a village may pass through serviced bounds without being curved
        // away.
        if (context.head().getVillageState().isExitingVillage()) {
            return Optional.empty();
        }

        return calculateServicedVillageAvoidance(context, servicedVillage);
    }

    /**
     * Avoid village chunks that are not near the head's own target village.
     */
    private Optional<PlacementDecision> checkNonAssignedVillageAvoidance(AvoidanceContext context) {
        if (context.alreadyInTunnel()) {
            return Optional.empty();
        }

        // Tri-state result: null and true both mean no avoidance, so only an explicit false leads
        // to a curve.
        Boolean isDestChunkClear = VillageEdgeFinder.isChunkClearForTrack(
                context.level(), context.destChunkX(), context.destChunkZ(), context.currentPos().getY());

        if (isDestChunkClear == null || isDestChunkClear) {
            return Optional.empty();
        }

        if (isTargetVillageChunk(context.head(), context.destChunkX(), context.destChunkZ())) {
            return Optional.empty();
        }

        return calculateVillageChunkAvoidance(context);
    }

    private boolean isTargetVillageChunk(TrackExpansionHead head, int destChunkX, int destChunkZ) {
        if (!head.getVillageState().hasTargetVillage()) {
            return false;
        }

        BlockPos villageCenter = head.getVillageState().getTargetVillageCenter();
        if (villageCenter == null) {
            return false;
        }

        // Shifting a chunk index by 4 gives its lowest block coordinate, and adding 8 gives its
        // centre; chunk 3 gives 48 + 8 = 56.
        int chunkCenterX = (destChunkX << 4) + 8;
        int chunkCenterZ = (destChunkZ << 4) + 8;
        // Manhattan distance on X and Z only, so height differences never push a chunk outside the
        // 200-block allowance.
        int distToVillage = Math.abs(chunkCenterX - villageCenter.getX()) +
                           Math.abs(chunkCenterZ - villageCenter.getZ());
        return distToVillage <= 200;
    }

    private Optional<PlacementDecision> calculateServicedVillageAvoidance(AvoidanceContext context,
                                                                           ServicedVillageBoundsTracker.VillageBounds villageBounds) {
        int buffer = 16;
        int centerY = context.currentPos().getY();

        // Chunk bounds become block coordinates, with the max side taken at the first block past
        // the last chunk. For example, minChunkX 0 and maxChunkX 2 give -16 to 64 after the
        // 16-block buffer. Y spans 10 below to 20 above the head's current height.
        BoundingBox obstacleBox =
                new BoundingBox(
                        (villageBounds.bounds.minChunkX() << 4) - buffer, centerY - 10,
                        (villageBounds.bounds.minChunkZ() << 4) - buffer,
                        ((villageBounds.bounds.maxChunkX() + 1) << 4) + buffer, centerY + 20,
                        ((villageBounds.bounds.maxChunkZ() + 1) << 4) + buffer);

        return AvoidanceCurveCalculator.findCurveAroundObstacleBothDirections(
                context.level(), context.currentPos(), context.expandDir(),
                obstacleBox, context.scan(), "serviced village " + villageBounds.villageId.toString().substring(0, 8));
    }

    private Optional<PlacementDecision> calculateVillageChunkAvoidance(AvoidanceContext context) {
        // A smaller buffer than serviced villages, since the box covers a single chunk.
        int buffer = 8;
        int centerY = context.currentPos().getY();

        // For destination chunk (2,-1), X runs 24 to 56 and Z runs -24 to 8.
        BoundingBox obstacleBox =
                new BoundingBox(
                        (context.destChunkX() << 4) - buffer, centerY - 10,
                        (context.destChunkZ() << 4) - buffer,
                        ((context.destChunkX() + 1) << 4) + buffer, centerY + 20,
                        ((context.destChunkZ() + 1) << 4) + buffer);

        return AvoidanceCurveCalculator.findCurveAroundObstacleBothDirections(
                context.level(), context.currentPos(), context.expandDir(),
                obstacleBox, context.scan(), String.format("village chunk (%d,%d)", context.destChunkX(), context.destChunkZ()));
    }
}
