/*
 * Adjusts a head's proposed placement decision as it nears its target village, in three stages run
 * in order. The first stage trims a segment that would cross into the 140-block Manhattan ring
 * around the village centre. The second defers when, within 150 blocks, a structure scan of the
 * segment path is not clear. The third defers when the chunk 16 blocks ahead holds structures
 * within 200 blocks of the village. Each stage returns either the very decision it was given or a
 * replacement, and the first replacement is returned at once. All stages are skipped when the head
 * has no target, has placed its station, is exiting, or targets an already-attempted village.
 */
package com.prilevik.railwaysuntold.worldgen.placement.constraint;

import com.prilevik.railwaysuntold.util.chunk.ChunkCoordinateUtil;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainScanner;
import com.prilevik.railwaysuntold.worldgen.village.AttemptedVillageTracker;
import com.prilevik.railwaysuntold.worldgen.village.VillageEdgeFinder;
import com.prilevik.railwaysuntold.worldgen.village.VillageInfo;
import com.prilevik.railwaysuntold.worldgen.village.VillageLocator;
import com.prilevik.railwaysuntold.worldgen.village.VillageTargetingSavedData;
import com.prilevik.railwaysuntold.worldgen.village.util.PathClearanceScanner;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Handles targeted village boundary constraints for track placement.
 */
public final class VillageBoundaryConstraintService {

    /**
     * Bundles apply's arguments for handleBoundaryCrossing, which uses all of them.
     */
    private record BoundaryCheckContext(TrackExpansionHead head, PlacementDecision decision, BlockPos currentPos, Direction expandDir, TerrainScanner.TerrainScan scan, ServerLevel level) {}

    private VillageBoundaryConstraintService() {
    }

    /**
     * Applies village boundary constraints to a placement decision.
     * Handles boundary crossing, structure detection, and destination chunk checks.
     */
    public static PlacementDecision apply(
            TrackExpansionHead head,
            PlacementDecision decision,
            BlockPos currentPos,
            Direction expandDir,
            TerrainScanner.TerrainScan scan,
            ServerLevel level) {

        if (shouldSkipConstraints(head, level)) {
            return decision;
        }

        BlockPos villageCenter = head.getVillageState().getTargetVillageCenter();
        if (villageCenter == null) {
            return decision;
        }

        // Vec3i Manhattan distance includes Y, unlike the X/Z-only check in
        // checkDestinationChunkStructures.
        int distanceToVillage = currentPos.distManhattan(villageCenter);

        BoundaryCheckContext ctx = new BoundaryCheckContext(head, decision, currentPos, expandDir, scan, level);

        PlacementDecision boundaryResult = handleBoundaryCrossing(ctx, villageCenter, distanceToVillage);
        // Reference comparison: a stage signals "no change" by returning the exact object it was
        // given.
        if (boundaryResult != decision) {
            return boundaryResult;
        }

        PlacementDecision pathResult = checkPathForStructures(decision, currentPos, expandDir, level, distanceToVillage);
        if (pathResult != decision) {
            return pathResult;
        }

        return checkDestinationChunkStructures(decision, currentPos, expandDir, level, villageCenter);
    }

    private static boolean shouldSkipConstraints(TrackExpansionHead head, ServerLevel level) {
        if (!head.getVillageState().hasTargetVillage() ||
            head.getVillageState().isStationPlaced() ||
            head.getVillageState().isExitingVillage()) {
            return true;
        }

        UUID targetVillageId = head.getVillageState().getTargetVillageId();
        VillageTargetingSavedData savedData = VillageTargetingSavedData.get(level);
        AttemptedVillageTracker attemptedTracker = savedData.getAttemptedTracker();

        // The head's village state is cleared as a side effect, so later calls find no target and
        // skip at the first check.
        if (targetVillageId != null && attemptedTracker.isVillageAttempted(targetVillageId)) {
            head.getVillageState().clear();
            return true;
        }

        return false;
    }

    private static PlacementDecision handleBoundaryCrossing(
            BoundaryCheckContext ctx,
            BlockPos villageCenter,
            int distanceToVillage) {

        // Only heads still beyond 140 blocks whose segment would end inside the ring are trimmed;
        // deferred decisions pass through unchanged.
        if (distanceToVillage <= 140 || ctx.decision().getType() == PlacementDecision.Type.DEFER) {
            return ctx.decision();
        }

        BlockPos decisionEndpoint = ctx.decision().getEndpoint(ctx.currentPos(), ctx.expandDir());
        if (decisionEndpoint == null) {
            return ctx.decision();
        }

        int endDistanceToVillage = decisionEndpoint.distManhattan(villageCenter);
        if (endDistanceToVillage >= 140) {
            return ctx.decision();
        }

        // Uses the decision's own length when positive, otherwise the truncated straight-line
        // distance to its endpoint; offsets of 3 and 4 give 5.
        int originalDistance = ctx.decision().getDistance() > 0 ? ctx.decision().getDistance() :
                (int) Math.sqrt(ctx.currentPos().distSqr(decisionEndpoint));
        int allowedDistance = calculateMaxDistanceToStopAtBoundary(
                ctx.currentPos(), ctx.expandDir(), villageCenter, originalDistance);

        // A result of 0 means no length of 8 or more stays outside the ring, so the head defers or
        // drops a village that no longer exists.
        if (allowedDistance >= 8) {
            return shortenOrReplaceCurve(ctx.decision(), ctx.currentPos(), ctx.expandDir(), allowedDistance, ctx.scan());
        }

        return handleNearBoundaryDefer(ctx.head(), ctx.decision(), ctx.level(), villageCenter);
    }

    private static PlacementDecision shortenOrReplaceCurve(
            PlacementDecision decision,
            BlockPos currentPos,
            Direction expandDir,
            int allowedDistance,
            TerrainScanner.TerrainScan scan) {

        // Decisions that cannot be shortened are replaced by a straight run of the allowed length.
        if (decision.canShorten()) {
            return decision.shorten(currentPos, expandDir, allowedDistance, scan);
        } else {
            return PlacementDecision.straight(currentPos, allowedDistance);
        }
    }

    private static PlacementDecision handleNearBoundaryDefer(
            TrackExpansionHead head,
            PlacementDecision decision,
            ServerLevel level,
            BlockPos villageCenter) {

        ChunkPos villageChunk = new ChunkPos(villageCenter);
        // The village's existence is checked only when its centre chunk is loaded; otherwise the
        // head simply defers.
        boolean chunkLoaded = ChunkCoordinateUtil.getLoadedChunk(level, villageChunk) != null;

        if (chunkLoaded) {
            VillageInfo village = VillageLocator.getVillageById(level, head.getVillageState().getTargetVillageId());
            if (village == null) {
                // With the target cleared, the original decision goes ahead unconstrained.
                markVillageAsNonExistent(head, level);
                return decision;
            }
        }

        return PlacementDecision.defer();
    }

    private static void markVillageAsNonExistent(TrackExpansionHead head, ServerLevel level) {
        VillageTargetingSavedData savedData = VillageTargetingSavedData.get(level);
        savedData.getAttemptedTracker().markVillageAttempted(
                head.getVillageState().getTargetVillageId(),
                AttemptedVillageTracker.AttemptReason.DOES_NOT_EXIST);
        // Marks the saved data changed so the attempted record is written out with the world.
        savedData.setDirty();
        head.getVillageState().clear();
    }

    private static PlacementDecision checkPathForStructures(
            PlacementDecision decision,
            BlockPos currentPos,
            Direction expandDir,
            ServerLevel level,
            int distanceToVillage) {

        // The path scan runs only within 150 blocks, a little beyond the 140-block ring.
        if (distanceToVillage > 150 || decision.getType() == PlacementDecision.Type.DEFER) {
            return decision;
        }

        BlockPos segmentEndpoint = decision.getEndpoint(currentPos, expandDir);
        if (segmentEndpoint == null) {
            return decision;
        }

        PathClearanceScanner.ScanResult scanResult = PathClearanceScanner.scanPathForStructures(
                level, currentPos, segmentEndpoint, expandDir);

        if (!scanResult.isClear()) {
            return PlacementDecision.defer();
        }

        return decision;
    }

    private static PlacementDecision checkDestinationChunkStructures(
            PlacementDecision decision,
            BlockPos currentPos,
            Direction expandDir,
            ServerLevel level,
            BlockPos villageCenter) {

        if (decision.getType() == PlacementDecision.Type.DEFER) {
            return decision;
        }

        // Probes the chunk containing the point 16 blocks ahead, whatever the decision's real
        // length; >> 4 floors, so x = -1 falls in chunk -1.
        BlockPos destPos = currentPos.relative(expandDir, 16);
        int destChunkX = destPos.getX() >> 4;
        int destChunkZ = destPos.getZ() >> 4;

        Boolean isChunkClear = VillageEdgeFinder.isChunkClearForTrack(
                level, destChunkX, destChunkZ, currentPos.getY());
        // An unknown (null) chunk state is treated as clear.
        if (isChunkClear != null && !isChunkClear) {
            int chunkCenterX = (destChunkX << 4) + 8;
            int chunkCenterZ = (destChunkZ << 4) + 8;
            int distToOurVillage = Math.abs(chunkCenterX - villageCenter.getX()) +
                                   Math.abs(chunkCenterZ - villageCenter.getZ());
            // Blocked chunks more than 200 blocks from the target village do not cause a deferral
            // here.
            if (distToOurVillage <= 200) {
                return PlacementDecision.defer();
            }
        }

        return decision;
    }

    /**
     * Walks back from maxDistance one block at a time and returns the longest length whose
     * endpoint is still at least 140 blocks away, or 0 if none of 8 or more qualifies. For a start
     * 150 blocks out heading straight at the centre with maxDistance 20, it returns 10.
     */
    private static int calculateMaxDistanceToStopAtBoundary(BlockPos start, Direction dir, BlockPos villageCenter, int maxDistance) {
        for (int d = maxDistance; d >= 8; d--) {
            BlockPos testEnd = start.relative(dir, d);
            int distToVillage = testEnd.distManhattan(villageCenter);
            if (distToVillage >= 140) {
                return d;
            }
        }
        return 0;
    }
}
