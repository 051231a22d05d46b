/*
 * Chooses the next placement for a track expansion head that targets a village, moving it through
 * stages kept in the head's village state. Before confirmation it steers, runs straight, curves or
 * crosses over toward the approach waypoint or station target, and confirms the village once the
 * station is close ahead and the runway chunks are loaded. After confirmation it retries station
 * setup until it succeeds or times out, and once the station is placed it hands off to
 * StationApproachService. Failed villages are recorded in VillageTargetingSavedData, the head's
 * state is cleared and the VillageReassigner picks a new target. An empty result means no
 * village-directed decision this call.
 */
package com.prilevik.railwaysuntold.worldgen.placement.decider;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.chunk.ChunkBounds;
import com.prilevik.railwaysuntold.util.chunk.ChunkCoordinateUtil;
import com.prilevik.railwaysuntold.util.chunk.ChunkVerificationUtil;
import com.prilevik.railwaysuntold.util.core.TrackLogger;
import com.prilevik.railwaysuntold.util.spatial.DirectionUtil;
import com.prilevik.railwaysuntold.util.spatial.TrajectoryIntersection;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.head.VillageHeadAssigner;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;
import com.prilevik.railwaysuntold.worldgen.placement.decision.DeciderContext;
import com.prilevik.railwaysuntold.worldgen.placement.village.StationApproachService;
import com.prilevik.railwaysuntold.worldgen.placement.village.VillageSteeringCalculator;
import com.prilevik.railwaysuntold.worldgen.planner.PathPlanner;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainHeightUtil;
import com.prilevik.railwaysuntold.worldgen.village.AttemptedVillageTracker;
import com.prilevik.railwaysuntold.worldgen.village.PredictedVillageLayout;
import com.prilevik.railwaysuntold.worldgen.village.RunwayPositionCalculator;
import com.prilevik.railwaysuntold.worldgen.village.VillageBounds;
import com.prilevik.railwaysuntold.worldgen.village.VillageInfo;
import com.prilevik.railwaysuntold.worldgen.village.VillageLayoutPredictor;
import com.prilevik.railwaysuntold.worldgen.village.VillageLocator;
import com.prilevik.railwaysuntold.worldgen.village.VillageTargetingSavedData;
import com.prilevik.railwaysuntold.worldgen.village.util.PathClearanceScanner;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.slf4j.Logger;

/**
 * Only static members and no fields of its own; all progress between calls lives on the head's
 * village and terrain plan state.
 */
public class VillageApproachDecider {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Used as horizontal distance when choosing between waypoint and station, as Manhattan
     * distance when dropping the cached approach path, and as the furthest distance at which an
     * emergency station is tried.
     */
    private static final int STATION_STEERING_DISTANCE = 150;
    /**
     * Manhattan distance below which the village is confirmed; in retries, the horizontal distance
     * within which the timeout runs.
     */
    private static final int STATION_SETUP_DISTANCE = 80;
    /** Shortest and longest straight run-in before the turn onto the approach axis. */
    private static final int MIN_RUN_IN = 8;
    private static final int MAX_RUN_IN = 64;
    /** Shortest steering run toward the station: the run over which a lateral shift is taken whole. */
    private static final int MIN_STEER_RUN = 20;
    /**
     * Wall-clock milliseconds a head waits within setup distance for a failing station setup
     * before abandoning the village.
     */
    private static final long STATION_RETRY_TIMEOUT_MS = 8000;

    /**
     * Callback that gives the head a new village after its target is cleared, so this decider
     * needs no assigner of its own.
     */
    @FunctionalInterface
    public interface VillageReassigner {
        void reassignVillage(TrackExpansionHead head, ServerLevel level, RailwaysUntoldConfig config);
    }

    /**
     * Dispatches on stage in this order: placed station with a remaining path, placed station
     * without one, then checks that the village is valid, then the pre-confirmation stage or the
     * retry stage.
     */
    public static Optional<PlacementDecision> tryVillageDirectedPlacement(
            DeciderContext ctx,
            VillageReassigner reassigner) {
        if (!ctx.head().getVillageState().hasTargetVillage()) {
            return Optional.empty();
        }

        boolean stationPlaced = ctx.head().getVillageState().isStationPlaced();
        boolean hasPath = ctx.head().getVillageState().hasRemainingPath();

        if (stationPlaced && hasPath) {
            return Optional.of(StationApproachService.executePathSegment(ctx.head(), ctx.start(), ctx.direction(), ctx.scan(), ctx.level()));
        }

        if (stationPlaced) {
            return StationApproachService.handleStationExitStage(ctx.head(), ctx.start(), ctx.direction());
        }

        BlockPos villageCenter = ctx.head().getVillageState().getTargetVillageCenter();
        if (villageCenter == null) {
            return Optional.empty();
        }

        // Checked on every call before the station is placed; with a minimum of 500 and a village
        // 300 blocks from spawn, the target is cleared.
        double distFromSpawn = DirectionUtil.horizontalDistance(villageCenter, ctx.level().getSharedSpawnPos());
        if (distFromSpawn < ctx.config().VILLAGE_MIN_DISTANCE_FROM_SPAWN) {
            TrackLogger.info("[VILLAGE-APPROACH] Head {} village at {} too close to spawn ({} < {}), clearing",
                ctx.head().getHeadNumber(), villageCenter, (int) distFromSpawn, ctx.config().VILLAGE_MIN_DISTANCE_FROM_SPAWN);

            // The id is read before the village state is cleared below.
            UUID villageId = ctx.head().getVillageState().getTargetVillageId();
            VillageTargetingSavedData savedData = VillageTargetingSavedData.get(ctx.level());
            savedData.getAttemptedTracker().markVillageAttempted(villageId, AttemptedVillageTracker.AttemptReason.TOO_CLOSE_TO_SPAWN);
            savedData.getAssignmentTracker().unassignHead(ctx.head().getHeadId());
            savedData.setDirty();

            ctx.head().getVillageState().clear();

            // Unlike a missing village, this case sends the head exploring along its initial
            // direction instead of calling the reassigner.
            VillageHeadAssigner.setExplorationTarget(ctx.head(), ctx.head().getInitialDirection(), ctx.level());
            return Optional.empty();
        }

        // The target must still be known to VillageLocator; a missing entry is recorded as
        // DOES_NOT_EXIST so the same village is marked attempted.
        VillageInfo village = VillageLocator.getVillageById(ctx.level(), ctx.head().getVillageState().getTargetVillageId());
        if (village == null) {
            TrackLogger.warn("[VILLAGE-APPROACH] Head {} village {} not found in VillageLocator cache, clearing and reassigning",
                ctx.head().getHeadNumber(), ctx.head().getVillageState().getTargetVillageId());

            UUID villageId = ctx.head().getVillageState().getTargetVillageId();
            VillageTargetingSavedData savedData = VillageTargetingSavedData.get(ctx.level());
            savedData.getAttemptedTracker().markVillageAttempted(villageId, AttemptedVillageTracker.AttemptReason.DOES_NOT_EXIST);
            savedData.getAssignmentTracker().unassignHead(ctx.head().getHeadId());
            savedData.setDirty();
            ctx.head().getVillageState().clear();

            reassigner.reassignVillage(ctx.head(), ctx.level(), ctx.config());
            return Optional.empty();
        }

        // Confirmation happens on the first station setup attempt, so a confirmed village without
        // a station means setup must be retried.
        if (!ctx.head().getVillageState().isVillageConfirmed()) {
            return handlePreConfirmationStage(ctx, reassigner);
        }

        return retryStationZoneSetup(ctx, reassigner, village);
    }

    /**
     * Tries, in order: confirming and setting up the station, dropping or keeping the cached path
     * near the village, a straight run-in, a curve onto the axis, a diagonal cross-over, steering,
     * and a straight run to the setup point.
     */
    private static Optional<PlacementDecision> handlePreConfirmationStage(
            DeciderContext ctx,
            VillageReassigner reassigner) {
        BlockPos villageCenter = ctx.head().getVillageState().getTargetVillageCenter();
        if (villageCenter == null) {
            return Optional.empty();
        }

        Direction plannedApproach = ctx.head().getVillageState().getPlannedApproachDirection();
        BlockPos stationTarget = ctx.head().getVillageState().getStationTarget();

        BlockPos approachWaypoint = ctx.head().getVillageState().getApproachWaypoint();
        double distToStation = DirectionUtil.horizontalDistance(ctx.start(), stationTarget);
        // Far off the head aims at the waypoint: with a waypoint and 200 blocks to the station it
        // steers there, at 120 blocks toward the station itself.
        BlockPos steeringTarget = (approachWaypoint != null && distToStation > STATION_STEERING_DISTANCE)
            ? approachWaypoint : stationTarget;

        PredictedVillageLayout precomputed = ctx.head().getVillageState().getPrecomputedLayout();
        if (precomputed != null) {
            // Manhattan distance can exceed the horizontal one: an offset of 60 by 30 gives 90,
            // not below the setup distance, though the straight-line distance is about 67.
            int distanceToStation = ctx.start().distManhattan(stationTarget);
            int forwardToStation = PathPlanner.calculateForwardDistance(ctx.start(), ctx.direction(), stationTarget);

            // The station must be close and not behind; its runway chunks must all be loaded
            // before the village is confirmed, else the head waits for exactly those.
            if (distanceToStation < STATION_SETUP_DISTANCE && forwardToStation >= 0) {
                ChunkBounds chunkBounds = precomputed.chunkBounds();
                Set<ChunkPos> neededChunks = getRunwayChunksNeeded(plannedApproach, chunkBounds, ctx.level());
                if (!neededChunks.isEmpty()) {
                    LOGGER.debug("[VILLAGE-APPROACH] Head {} deferring for {} runway chunks at distance {}",
                        ctx.head().getHeadNumber(), neededChunks.size(), distanceToStation);
                    return Optional.of(PlacementDecision.deferForChunks(neededChunks));
                }

                LOGGER.debug("[VILLAGE-APPROACH] Head {} confirming village - precomputed layout, distance to station {}",
                    ctx.head().getHeadNumber(), distanceToStation);
                ctx.head().getVillageState().confirmVillage();
                return setupStationWithBounds(ctx, reassigner, villageCenter, false);
            }

            // Near the village with a coarse route, the head drops its cached approach path only
            // if the straight line to the station misses the padded village box; a null box counts
            // as clear.
            if (distanceToStation < STATION_STEERING_DISTANCE && forwardToStation >= 0
                    && ctx.head().getTerrainPlanState().getCoarseRoute() != null) {
                BoundingBox villageBounds = getVillageBoundsFromLayout(precomputed);
                boolean directPathClear = villageBounds == null || !TrajectoryIntersection.trajectoryIntersectsBox(
                    ctx.start(), stationTarget.getX(), stationTarget.getZ(), villageBounds);

                if (directPathClear) {
                    LOGGER.debug("[VILLAGE-APPROACH] Head {} clearing cached terrain path at distance {} to steer toward station (coarse route retained for structure avoidance)",
                        ctx.head().getHeadNumber(), distanceToStation);
                    ctx.head().getTerrainPlanState().clearApproachPath();
                } else {
                    LOGGER.debug("[VILLAGE-APPROACH] Head {} keeping coarse route at distance {} — direct path to station crosses village bounds",
                        ctx.head().getHeadNumber(), distanceToStation);
                    // A coarse route that ended behind the head leads it no further; it may still cross over to its axis.
                    if (PathPlanner.isTargetBehind(ctx.start(), ctx.direction(),
                            ctx.head().getTerrainPlanState().getCoarseRoute().getTarget())) {
                        return crossOver(ctx, plannedApproach, stationTarget, null);
                    }
                    return Optional.empty(); // the head follows the coarse route, unsteered
                }
            }
        }

        // Far off and crossing toward the approach axis, the head turns onto it (a curve at the largest radius,
        // see VillageSteeringCalculator) where that curve lands on the axis: until then it runs in straight.
        int radius = RailwaysUntoldConfig.getMaxCurveRadius();
        int runIn = PathPlanner.calculateForwardDistance(ctx.start(), ctx.direction(), steeringTarget) - radius;
        // Applies only toward the waypoint, on a heading across the planned approach, with at
        // least the minimum run-in and enough room along the approach for a curve at the minimum
        // steering angle.
        if (steeringTarget == approachWaypoint && plannedApproach != null
                && ctx.direction().getAxis() != plannedApproach.getAxis() && runIn >= MIN_RUN_IN
                && PathPlanner.calculateForwardDistance(ctx.start(), plannedApproach, steeringTarget)
                    >= radius * Math.tan(Math.toRadians(VillageSteeringCalculator.MIN_CURVE_STEERING_ANGLE))) {
            return Optional.of(straightAhead(ctx, Math.min(runIn, MAX_RUN_IN)));
        }
        // Crossing toward the axis too near to turn onto it at that radius, the head turns on the curve that lands there.
        int toAxis = runIn + radius;
        if (plannedApproach != null && ctx.direction().getAxis() != plannedApproach.getAxis()
                && toAxis >= RailwaysUntoldConfig.getMinCurveRadius() && toAxis < radius
                && PathPlanner.calculateForwardDistance(ctx.start(), plannedApproach, steeringTarget) >= toAxis) {
            // The head turns left when the planned approach is the counter-clockwise neighbour of
            // its heading.
            boolean turnLeft = plannedApproach == ctx.direction().getCounterClockWise();
            CurveParameterDecider.CurveParameters onto = CurveParameterDecider.createWithElevationTowardTarget(ctx.level(),
                ctx.start(), ctx.direction(), toAxis, turnLeft, steeringTarget, false);
            if (onto == null) { // its end is not loaded yet
                // The chunk to wait for is taken from a flat curve of the same radius and side,
                // since the elevation-aware curve could not be built.
                return Optional.of(PlacementDecision.deferForChunks(Set.of(new ChunkPos(CurveParameterDecider
                    .createWithExactRadius(ctx.start(), ctx.direction(), toAxis, turnLeft, 0).end))));
            }
            // An invalid curve falls through to the cross-over and steering steps below.
            if (CurveParameterDecider.validateCurve(ctx.level(), onto, true)) {
                return Optional.of(PlacementDecision.curve(onto, ctx.scan()));
            }
        }

        // A far target is passed only while steering toward the waypoint; toward the station only
        // the near-axis case can cross over.
        Optional<PlacementDecision> across = crossOver(ctx, plannedApproach, stationTarget,
            steeringTarget == approachWaypoint ? approachWaypoint : null);
        if (across.isPresent()) return across;

        // Until the station is set up the head steers toward it (toward the approach waypoint while far off), and
        // toward the station no further than where it is set up.
        int toSetup = ctx.start().distManhattan(stationTarget) - STATION_SETUP_DISTANCE + 1;
        // Toward the station the run is limited to toSetup, but never below MIN_STEER_RUN, and to
        // the lookahead; toward the waypoint the full lookahead is used, with the padded village
        // box passed in when a layout exists.
        Optional<PlacementDecision> steer = VillageSteeringCalculator.trySteerTowardVillage(ctx.head(), ctx.start(),
            ctx.direction(), steeringTarget, ctx.scan(), ctx.level(), steeringTarget == stationTarget
                ? Math.min(ctx.availableLookahead(), Math.max(toSetup, MIN_STEER_RUN)) : ctx.availableLookahead(),
            precomputed != null ? getVillageBoundsFromLayout(precomputed) : null);
        if (steer.isPresent()) return steer;
        // Lined up with its station, the head runs straight on to where the station is set up.
        if (precomputed != null && distToStation <= STATION_STEERING_DISTANCE && toSetup > 0
                && PathPlanner.calculateForwardDistance(ctx.start(), ctx.direction(), stationTarget) > 0
                && Math.abs(PathPlanner.calculateLateralOffset(ctx.start(), ctx.direction(), stationTarget)) < 2) {
            // The run is clamped between the run-in limits: toSetup 5 gives 8, toSetup 90 gives
            // 64.
            PlacementDecision ahead = straightAhead(ctx, Math.min(Math.max(toSetup, MIN_RUN_IN), MAX_RUN_IN));
            // The straight run is only taken if the scan finds no structures between start and
            // end.
            if (PathClearanceScanner.scanPathForStructures(ctx.level(), ctx.start(), ahead.getEnd(), ctx.direction())
                    .isClear()) {
                return Optional.of(ahead);
            }
        }
        return Optional.empty();
    }

    /**
     * Running along its approach well beside the axis, the head crosses over on a diagonal: its laterals shift too
     * little for that. Less than two turns beside the axis and two or more before the station, it crosses toward the
     * station, so also where the waypoint is too near to cross before it; else toward {@code farTarget} (the approach
     * waypoint while far off), if any.
     */
    private static Optional<PlacementDecision> crossOver(DeciderContext ctx, Direction plannedApproach,
                                                         BlockPos stationTarget, @Nullable BlockPos farTarget) {
        // Distances are measured against the head's heading: with radius 40, a station 50 blocks
        // beside and 100 ahead counts as near, so the cross-over aims at the station.
        int radius = RailwaysUntoldConfig.getMaxCurveRadius();
        int besideAxis = Math.abs(PathPlanner.calculateLateralOffset(ctx.start(), ctx.direction(), stationTarget));
        boolean nearAxis = besideAxis < 2 * radius
            && PathPlanner.calculateForwardDistance(ctx.start(), ctx.direction(), stationTarget) >= 2 * radius;
        // Empty when neither near the axis nor given a far target, when the heading is not the
        // planned approach, or when the head already runs diagonally.
        if (!nearAxis && farTarget == null || ctx.direction() != plannedApproach || ctx.head().isDiagonal()) {
            return Optional.empty();
        }
        return VillageSteeringCalculator.tryDiagonalEntry(ctx.head(), ctx.start(), ctx.direction(),
            nearAxis ? stationTarget : farTarget, ctx.scan(), ctx.level());
    }

    /** A bezier straight ahead, following the ground within the slope limit. */
    private static PlacementDecision straightAhead(DeciderContext ctx, int length) {
        BlockPos end = ctx.start().relative(ctx.direction(), length);
        // The height change is bounded by the length less two, times the slope ratio: a 20-block
        // run with a ratio of 0.25 allows 4, so ground 10 blocks higher yields 4.
        int maxChange = (int) (Math.max(1, length - 2) * RailwaysUntoldConfig.getMaxSlopeRatio());
        int elevation = Math.max(-maxChange, Math.min(maxChange,
            TerrainHeightUtil.getGroundLevel(ctx.level(), end) - ctx.start().getY()));
        // The end keeps the start's Y plus the clamped elevation, not the ground height.
        return PlacementDecision.bezier(ctx.start(), end.atY(ctx.start().getY() + elevation), length, elevation,
            ctx.direction(), ctx.scan());
    }

    /**
     * Runs once the village is confirmed but no station exists; a success resets the retry timer,
     * and failures either keep driving, wait, or abandon the village.
     */
    private static Optional<PlacementDecision> retryStationZoneSetup(
            DeciderContext ctx,
            VillageReassigner reassigner,
            VillageInfo village) {
        BlockPos villageCenter = ctx.head().getVillageState().getTargetVillageCenter();
        if (villageCenter == null) {
            return Optional.empty();
        }

        BlockPos steeringTarget = ctx.head().getVillageState().getStationTarget();
        int forwardToStation = PathPlanner.calculateForwardDistance(ctx.start(), ctx.direction(), steeringTarget);
        // A station behind the head is abandoned straight away, since the approach only runs
        // forward.
        if (forwardToStation < 0) {
            TrackLogger.warn("[VILLAGE-APPROACH] Head {} station target {} is {} blocks behind head - abandoning (cannot recover)",
                ctx.head().getHeadNumber(), steeringTarget.toShortString(), -forwardToStation);
            abandonVillage(ctx, reassigner, AttemptedVillageTracker.AttemptReason.NO_VALID_APPROACH);
            return Optional.empty();
        }

        // As a retry, setup never waits for chunks and abandons when no runway fits.
        Optional<PlacementDecision> result = setupStationWithBounds(ctx, reassigner, village.center, true);
        if (result.isPresent()) {
            ctx.head().getVillageState().clearStationRetryStart();
            return result;
        }
        // Comparing ids detects that setup already abandoned and reassigned the head, so its new
        // state is left alone.
        if (!village.villageId.equals(ctx.head().getVillageState().getTargetVillageId())) {
            return Optional.empty(); // setup skipped the village and the head was reassigned
        }

        boolean hasCoarseRoute = ctx.head().getTerrainPlanState().getCoarseRoute() != null;
        // Without a coarse route, a village centre behind the head cannot be reached.
        if (!hasCoarseRoute && PathPlanner.isTargetBehind(ctx.start(), ctx.direction(), villageCenter)) {
            TrackLogger.warn("[VILLAGE-APPROACH] Head {} village center {} is behind on primary axis during station retry - abandoning",
                ctx.head().getHeadNumber(), villageCenter.toShortString());
            abandonVillage(ctx, reassigner, AttemptedVillageTracker.AttemptReason.NO_VALID_APPROACH);
            return Optional.empty();
        }

        int distanceToStation = (int) DirectionUtil.horizontalDistance(ctx.start(), steeringTarget);
        // Beyond setup distance the head keeps driving; it abandons only when, without a coarse
        // route, the station is found unreachable.
        if (distanceToStation > STATION_SETUP_DISTANCE) {
            if (!hasCoarseRoute && !VillageSteeringCalculator.isTargetReachable(ctx.start(), ctx.direction(), steeringTarget)) {
                abandonVillage(ctx, reassigner, AttemptedVillageTracker.AttemptReason.NO_VALID_APPROACH);
            }
            return Optional.empty();
        }

        long retryStart = ctx.head().getVillageState().getStationRetryStartMillis();
        // Zero marks an unset timer; the first failure within range starts it, and the head defers
        // until 8000 ms have passed.
        if (retryStart == 0) {
            ctx.head().getVillageState().setStationRetryStartMillis(System.currentTimeMillis());
            retryStart = System.currentTimeMillis();
        }
        long elapsed = System.currentTimeMillis() - retryStart;
        if (elapsed < STATION_RETRY_TIMEOUT_MS) {
            return Optional.of(PlacementDecision.defer());
        }

        TrackLogger.warn("[VILLAGE-APPROACH] Head {} station setup timed out after {}ms - abandoning village {} at {}",
            ctx.head().getHeadNumber(), elapsed, ctx.head().getVillageState().getTargetVillageId(), villageCenter);
        abandonVillage(ctx, reassigner, AttemptedVillageTracker.AttemptReason.NO_VALID_APPROACH);
        return Optional.empty();
    }

    /**
     * Shared by the first attempt and retries; the first attempt may wait for station chunks and
     * abandons on failure or missing layout.
     */
    private static Optional<PlacementDecision> setupStationWithBounds(
            DeciderContext ctx,
            VillageReassigner reassigner,
            BlockPos villageCenter,
            boolean isRetry) {
        PredictedVillageLayout precomputed = ctx.head().getVillageState().getPrecomputedLayout();
        if (precomputed == null) {
            // Without a layout a first attempt records DOES_NOT_EXIST and abandons; a retry leaves
            // the village for the timeout.
            if (!isRetry) {
                abandonVillage(ctx, reassigner, AttemptedVillageTracker.AttemptReason.DOES_NOT_EXIST);
            }
            return Optional.empty();
        }

        ChunkBounds cb = precomputed.chunkBounds();
        // Station setup is given the layout's chunk bounds as village bounds.
        VillageBounds bounds = new VillageBounds(cb.minChunkX(), cb.maxChunkX(), cb.minChunkZ(), cb.maxChunkZ());
        LOGGER.debug("[VILLAGE-APPROACH] Using pre-computed layout bounds for village at {}", villageCenter);

        // Confirming before setup makes later calls take the retry path even when this attempt
        // waits or fails.
        ctx.head().getVillageState().confirmVillage();

        Direction preferredDir = determinePreferredApproachDirection(ctx.head(), ctx.direction());
        StationApproachService.StationSetupResult result = StationApproachService.setupStationWithPartialBounds(
            ctx.head(), ctx.start(), ctx.level(), preferredDir, bounds);

        if (result.needsDefer()) {
            // Retries do not wait on chunks; they return empty and the retry timer decides.
            if (isRetry) {
                return Optional.empty();
            }
            Set<ChunkPos> stationMissingChunks = result.missingChunks();
            if (stationMissingChunks != null && !stationMissingChunks.isEmpty()) {
                // Chunks outside player range (range 5) would not load, so the head does not wait
                // for them.
                boolean stationChunksReachable = ChunkVerificationUtil.areChunksWithinPlayerRange(ctx.level(),
                    stationMissingChunks, 5);
                if (!stationChunksReachable) {
                    return Optional.empty();
                }
                // Wait for exactly those chunks, so the head resumes once they load.
                return Optional.of(PlacementDecision.deferForChunks(stationMissingChunks));
            }
            // With no missing chunks, the result's own decision is used, and a null one gives
            // empty.
            return Optional.ofNullable(result.decision());
        }

        if (!result.success() && isRetry) {
            // No runway reaches the village ("skipping village"); deferring in place cannot change that.
            abandonVillage(ctx, reassigner, AttemptedVillageTracker.AttemptReason.NO_VALID_APPROACH);
            return Optional.empty();
        }
        // A first attempt that fails also abandons, recording NO_VALID_APPROACH.
        if (!result.success()) {
            if (!isRetry) {
                abandonVillage(ctx, reassigner, AttemptedVillageTracker.AttemptReason.NO_VALID_APPROACH);
            }
            return Optional.empty();
        }

        return Optional.ofNullable(result.decision());
    }

    /**
     * A confirmed runway's direction wins, then the planned approach, then the head's current
     * heading.
     */
    private static Direction determinePreferredApproachDirection(
            TrackExpansionHead head,
            Direction currentDirection) {

        if (head.getVillageState().getConfirmedRunway() != null) {
            return head.getVillageState().getConfirmedRunway().approachDirection;
        }

        Direction planned = head.getVillageState().getPlannedApproachDirection();
        return planned != null ? planned : currentDirection;
    }

    /**
     * Records the village as attempted under the given reason, wipes the head's village state,
     * coarse route and approach path, then asks for a new village.
     */
    private static void abandonVillage(
            DeciderContext ctx,
            VillageReassigner reassigner,
            AttemptedVillageTracker.AttemptReason reason) {
        TrackLogger.warn("[VILLAGE-ABANDON] Head {} abandoning village {} at {} - reason: {}",
            ctx.head().getHeadNumber(),
            ctx.head().getVillageState().getTargetVillageId(),
            ctx.head().getVillageState().getTargetVillageCenter(),
            reason);

        VillageTargetingSavedData savedData = VillageTargetingSavedData.get(ctx.level());
        // The attempt is recorded before clearing, because the id is read from the village state.
        savedData.getAttemptedTracker().markVillageAttempted(ctx.head().getVillageState().getTargetVillageId(), reason);
        savedData.setDirty();
        ctx.head().getVillageState().clear();
        ctx.head().getTerrainPlanState().setCoarseRoute(null);
        ctx.head().getTerrainPlanState().clearApproachPath();

        reassigner.reassignVillage(ctx.head(), ctx.level(), ctx.config());
    }

    /**
     * Pads the layout's total bounds by 8 blocks sideways, 10 below and 20 above; a null layout
     * yields null, which callers treat as no obstacle.
     */
    private static BoundingBox getVillageBoundsFromLayout(PredictedVillageLayout layout) {
        if (layout == null) return null;

        BoundingBox total = layout.totalBounds();

        int buffer = 8;
        return new BoundingBox(
            total.minX() - buffer,
            total.minY() - 10,
            total.minZ() - buffer,
            total.maxX() + buffer,
            total.maxY() + 20,
            total.maxZ() + buffer
        );
    }

    /**
     * Collects the unloaded ones among the runway centre chunk and the four chunks at the ends of
     * the runway row and the station-side edge; an empty set means all are loaded.
     */
    private static Set<ChunkPos> getRunwayChunksNeeded(
            Direction approachDir,
            ChunkBounds bounds,
            ServerLevel level) {
        Set<ChunkPos> needed = new HashSet<>();

        int[] runwayCoords = RunwayPositionCalculator.getRunwayChunkCoordinates(approachDir, bounds);
        ChunkPos runwayCenter = new ChunkPos(runwayCoords[0], runwayCoords[1]);
        if (ChunkCoordinateUtil.getLoadedChunk(level, runwayCenter) == null) {
            needed.add(runwayCenter);
        }

        Direction stationSide = RunwayPositionCalculator.getStationSide(approachDir);
        int edgeChunkCoord;
        // The edge is the village's bound on the station side, e.g. minChunkZ for NORTH.
        if (stationSide == Direction.NORTH) edgeChunkCoord = bounds.minChunkZ();
        else if (stationSide == Direction.SOUTH) edgeChunkCoord = bounds.maxChunkZ();
        else if (stationSide == Direction.WEST) edgeChunkCoord = bounds.minChunkX();
        else edgeChunkCoord = bounds.maxChunkX();

        boolean runwayVertical = stationSide == Direction.NORTH || stationSide == Direction.SOUTH;
        // With station side NORTH, x bounds 3 to 6, z min 10 and runway chunk (5, 9), the chunks
        // checked are (5,9), (3,9), (6,9), (3,10) and (6,10); the set drops repeats.
        if (runwayVertical) {
            checkChunk(needed, level, bounds.minChunkX(), runwayCoords[1]);
            checkChunk(needed, level, bounds.maxChunkX(), runwayCoords[1]);
            checkChunk(needed, level, bounds.minChunkX(), edgeChunkCoord);
            checkChunk(needed, level, bounds.maxChunkX(), edgeChunkCoord);
        } else {
            checkChunk(needed, level, runwayCoords[0], bounds.minChunkZ());
            checkChunk(needed, level, runwayCoords[0], bounds.maxChunkZ());
            checkChunk(needed, level, edgeChunkCoord, bounds.minChunkZ());
            checkChunk(needed, level, edgeChunkCoord, bounds.maxChunkZ());
        }

        return needed;
    }

    /**
     * Adds the chunk to the set only when it is not loaded.
     */
    private static void checkChunk(Set<ChunkPos> needed, ServerLevel level, int chunkX, int chunkZ) {
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        if (ChunkCoordinateUtil.getLoadedChunk(level, pos) == null) {
            needed.add(pos);
        }
    }

    /**
     * Emergency station: a head blocked by structures near its target village sets up the
     * village's station right away, from where it stands, instead of waiting to come closer.
     * Returns empty when the head is too far from the village, the station is already placed,
     * or no runway position works.
     */
    public static Optional<PlacementDecision> tryPlaceVillageStation(DeciderContext ctx, VillageInfo village) {
        // The distance is measured to the village centre, not the station target.
        if (!ctx.head().getVillageState().hasTargetVillage() || ctx.head().getVillageState().isStationPlaced()) {
            return Optional.empty();
        }
        if (DirectionUtil.horizontalDistance(ctx.start(), village.center) > STATION_STEERING_DISTANCE) {
            return Optional.empty();
        }
        PredictedVillageLayout layout = ctx.head().getVillageState().getPrecomputedLayout();
        if (layout == null) {
            // Without a precomputed layout one is predicted from the village centre's chunk; if
            // that also fails, nothing is placed.
            layout = VillageLayoutPredictor.predict(ctx.level(), new ChunkPos(village.center));
        }
        if (layout == null) {
            return Optional.empty();
        }
        ChunkBounds cb = layout.chunkBounds();
        VillageBounds bounds = new VillageBounds(cb.minChunkX(), cb.maxChunkX(), cb.minChunkZ(), cb.maxChunkZ());
        ctx.head().getVillageState().confirmVillage();
        StationApproachService.StationSetupResult result = StationApproachService.setupStationWithPartialBounds(
            ctx.head(), ctx.start(), ctx.level(), determinePreferredApproachDirection(ctx.head(), ctx.direction()), bounds);
        // Both a placed and a deferred setup return the result's decision; a failed one returns
        // empty without abandoning the village.
        if (result.success() || result.needsDefer()) {
            TrackLogger.info("[VILLAGE-APPROACH] Head {} emergency station setup at village {}: {}",
                ctx.head().getHeadNumber(), village.villageId, result.success() ? "placed" : "deferred");
            return Optional.ofNullable(result.decision());
        }
        return Optional.empty();
    }
}
