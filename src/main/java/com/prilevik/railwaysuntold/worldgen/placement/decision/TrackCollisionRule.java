package com.prilevik.railwaysuntold.worldgen.placement.decision;

import com.prilevik.railwaysuntold.worldgen.head.state.VillageTargetingState;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;
import com.prilevik.railwaysuntold.worldgen.placement.analyzer.BezierCrossingDetector;
import com.prilevik.railwaysuntold.worldgen.placement.decider.TrackPlacementConflictHandler;
import com.prilevik.railwaysuntold.worldgen.planner.TerrainPlanState;

import java.util.Optional;

import net.minecraft.core.BlockPos;

/**
 * Track Collision Avoidance and Resolution (priority 20).
 * Checks for collisions with existing tracks before placing and maps the
 * conflict handler's result to a placement decision.
 *
 * Uses BezierCrossingDetector's crossingPoint as the collision location for pending crossings.
 * Collision detection is capped at 48 blocks ahead.
 */
public class TrackCollisionRule implements PlacementRule {

    /** Maximum distance ahead to check for track collisions. */
    private static final int MAX_COLLISION_DETECTION_RANGE = 48;

    /** Distance to the target village center within which avoidance decisions are suppressed. */
    private static final int VILLAGE_APPROACH_SUPPRESS_RANGE = 200;

    @Override
    public Optional<PlacementDecision> decide(DeciderContext context) {
        // Check pending crossing conflicts first
        Optional<PlacementDecision> pendingResult = resolvePendingCrossingConflict(context);
        // A crossing already recorded during terrain planning takes precedence. When it yields a
        // decision, the fresh straight-line scan is skipped.
        if (pendingResult.isPresent()) {
            return pendingResult;
        }

        // A straight projection only: for example, starting at x=100 facing EAST gives x=148 at
        // the same y and z. Bends beyond the start are not scanned here.
        BlockPos projectedEnd = context.start().relative(context.direction(), MAX_COLLISION_DETECTION_RANGE);
        TrackPlacementConflictHandler.ConflictCheckResult collisionResult =
            TrackPlacementConflictHandler.checkForTrackCollision(
                context.head(),
                context.level(),
                context.start(),
                projectedEnd,
                context.direction(),
                context.config()
            );

        return handleCollisionResult(collisionResult, context);
    }

    /**
     * If pending crossing conflict, resolves using crossingPoint as collision location.
     */
    private Optional<PlacementDecision> resolvePendingCrossingConflict(DeciderContext context) {
        TerrainPlanState terrainState = context.head().getTerrainPlanState();

        if (!terrainState.hasCrossingConflict()) {
            return Optional.empty();
        }

        BezierCrossingDetector.CrossingInfo crossingInfo = terrainState.getCrossingInfo();
        // A flag with no crossing info is dropped, so it is not rechecked on every turn.
        if (crossingInfo == null) {
            terrainState.clearCrossingConflict();
            return Optional.empty();
        }

        // Full 3D distance, truncated to an int. A crossing 30 blocks east and 40 blocks up gives
        // 50.
        int distanceToCrossing = (int) Math.sqrt(context.start().distSqr(crossingInfo.crossingPoint()));

        // Create synthetic collision info from crossing data
        TrackPlacementConflictHandler.TrackCollisionInfo collision =
            new TrackPlacementConflictHandler.TrackCollisionInfo(
                crossingInfo.crossingPoint(),
                crossingInfo.existingTrackY(),
                false,  // isCrossRail
                crossingInfo.existingDirection(),
                crossingInfo.isPerpendicular(),
                distanceToCrossing,
                crossingInfo.existingSegment()
            );

        // Cleared before resolving, so each recorded crossing is handled at most once, whatever
        // the outcome.
        terrainState.clearCrossingConflict();

        TrackPlacementConflictHandler.ConflictCheckResult result =
            TrackPlacementConflictHandler.resolveKnownCollision(
                context.head(),
                context.level(),
                context.start(),
                context.direction(),
                collision,
                context.config()
            );

        return handleCollisionResult(result, context);
    }

    /**
     * Maps collision result to placement decision.
     */
    private Optional<PlacementDecision> handleCollisionResult(
            TrackPlacementConflictHandler.ConflictCheckResult collisionResult,
            DeciderContext context) {

        switch (collisionResult.result()) {
            case CROSSING_RESOLVED:
                // Crossing resolved - return the resolving decision
                // Clear any pending approach paths since we're placing track
                clearAllApproachPaths(context);
                // Optional.of rejects null, so a resolved result must carry a decision.
                return Optional.of(collisionResult.avoidanceDecision());

            case AVOIDANCE_SUCCEEDED:
                // Near a confirmed or close target village, skip the avoidance decision
                if (isNearConfirmedVillage(context)) {
                    return Optional.empty();
                }
                // Avoidance/curve succeeded - use that decision
                // Clear any pending approach paths since we're placing track
                clearAllApproachPaths(context);
                return Optional.of(collisionResult.avoidanceDecision());

            case HEAD_TERMINATED:
                // Head cannot continue - terminate it
                return Optional.of(PlacementDecision.invalid());

            case SHOULD_TRY_ALTERNATIVE:
                // Resolution failed - clear approach paths and let other rules try
                clearAllApproachPaths(context);
                return Optional.empty();

            default:
                // No conflict - proceed with normal placement
                return Optional.empty();
        }
    }

    /**
     * Clears all approach paths (terrain, station approach, custom target).
     */
    private void clearAllApproachPaths(DeciderContext context) {
        context.head().getTerrainPlanState().clearApproachPath();
        context.head().getVillageState().clearStationApproachPath();
        // Custom-target state is only touched when the head has a custom target.
        if (context.head().hasCustomTarget()) {
            context.head().getCustomTargetState().clearApproachPath();
        }
    }

    private boolean isNearConfirmedVillage(DeciderContext context) {
        VillageTargetingState villageState = context.head().getVillageState();
        if (!villageState.hasTargetVillage()) return false;

        BlockPos villageCenter = villageState.getTargetVillageCenter();
        if (villageCenter == null) return false;

        // A confirmed village suppresses avoidance at any distance. An unconfirmed one only does
        // so within 200 blocks, measured in 3D.
        if (villageState.isVillageConfirmed()) return true;

        double distance = Math.sqrt(context.start().distSqr(villageCenter));
        return distance < VILLAGE_APPROACH_SUPPRESS_RANGE;
    }

    @Override
    public String getName() {
        return "TrackCollision";
    }

    @Override
    public int getPriority() {
        return 20;
    }
}
