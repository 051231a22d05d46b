/*
 * Drives a track head's approach to a village station. setupStationWithPartialBounds asks
 * StationPositionEvaluator for a runway position. completeStationSetup then claims the village in
 * VillageTargetingSavedData, builds the station, stores the placement and approach path on the
 * head's village state, and runs the first path segment. executePathSegment wraps PathExecutor so
 * a null result becomes an invalid decision. handleStationExitStage reads the stored placement and
 * closes the gap to the station's entry point: it arrives, re-plans, lays a straight run, or falls
 * back to a bezier.
 */
package com.prilevik.railwaysuntold.worldgen.placement.village;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.util.core.TrackLogger;
import com.prilevik.railwaysuntold.util.track.SlopeValidator;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;
import com.prilevik.railwaysuntold.worldgen.placement.placer.SchematicPlacer;
import com.prilevik.railwaysuntold.worldgen.planner.PathExecutor;
import com.prilevik.railwaysuntold.worldgen.planner.PathPlanner;
import com.prilevik.railwaysuntold.worldgen.planner.PathPlannerConfig;
import com.prilevik.railwaysuntold.worldgen.planner.PlannedPath;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainScanner;
import com.prilevik.railwaysuntold.worldgen.village.AttemptedVillageTracker;
import com.prilevik.railwaysuntold.worldgen.village.VillageBounds;
import com.prilevik.railwaysuntold.worldgen.village.VillageEdgeFinder;
import com.prilevik.railwaysuntold.worldgen.village.VillageStationBuilder;
import com.prilevik.railwaysuntold.worldgen.village.VillageTargetingSavedData;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * Service for managing station approach logic.
 * Handles runway confirmation, station placement, and exit stage logic.
 */
public class StationApproachService {
    /**
     * Used only for the path-execution failure in executePathSegment; every other message goes
     * through TrackLogger.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Result of station setup attempt.
     */
    public record StationSetupResult(
        boolean success,
        boolean needsDefer,
        PlacementDecision decision,
        Set<ChunkPos> missingChunks
    ) {
        /**
         * Carries the chunks the runway search still needs, so the caller can retry once they are
         * available.
         */
        public static StationSetupResult defer(Set<ChunkPos> missingChunks) {
            return new StationSetupResult(false, true, PlacementDecision.defer(), missingChunks);
        }

        /**
         * Both decision and missingChunks are null here, so callers must check success and
         * needsDefer before reading them.
         */
        public static StationSetupResult failure() {
            return new StationSetupResult(false, false, null, null);
        }

        /**
         * missingChunks is null on success; only the decision is meaningful.
         */
        public static StationSetupResult success(PlacementDecision decision) {
            return new StationSetupResult(true, false, decision, null);
        }
    }

    /**
     * Sets up station placement with partial village bounds.
     */
    public static StationSetupResult setupStationWithPartialBounds(
            TrackExpansionHead head,
            BlockPos start,
            ServerLevel level,
            Direction preferredDir,
            VillageBounds bounds) {

        // Empty bounds means the scan found no structure blocks, so there is nothing to place a
        // station beside and no runway search is attempted.
        if (bounds.isEmpty()) {
            TrackLogger.warn("[STATION-APPROACH] Village bounds scan found no structure blocks - rejecting phantom village");
            return StationSetupResult.failure();
        }

        Direction currentDir = head.getDirection();
        // Whether a precomputed layout exists decides between the planned-axis search and the
        // search over every runway.
        boolean hasPrecomputedLayout = head.getVillageState().getPrecomputedLayout() != null;

        StationPositionEvaluator.MultiRunwayResult multiResult;
        if (hasPrecomputedLayout) {
            // Precomputed village layout knows the station axis — try the planned approach first.
            multiResult = StationPositionEvaluator.findBestPositionForPlannedApproach(
                level, bounds, start, currentDir, preferredDir);

            if (!multiResult.success()) {
                // Planned axis failed (chunks needing generation, unreachable, etc.)
                // Fall back to trying all directions.
                TrackLogger.info("[STATION-APPROACH] Planned approach axis ({}/{}) {}, trying all directions as fallback",
                               preferredDir, preferredDir.getOpposite(),
                               multiResult.needsDefer() ? "needs chunk load" : "failed");
                // The fallback result replaces the planned one completely, so the outcome below
                // reflects only this second search.
                multiResult = StationPositionEvaluator.findBestPositionAcrossRunways(
                    level, bounds, start, currentDir, preferredDir);
            }
        } else {
            // No precomputed layout — try all runway directions.
            multiResult = StationPositionEvaluator.findBestPositionAcrossRunways(
                level,
                bounds,
                start,
                currentDir,
                preferredDir
            );
        }

        // A deferral wins over a plain failure, so a search that only lacks loaded chunks is
        // retried rather than the village being skipped.
        if (!multiResult.success()) {
            if (multiResult.needsDefer()) {
                return StationSetupResult.defer(multiResult.missingChunks());
            }
            TrackLogger.warn("[STATION-APPROACH] No reachable position on any available runway - skipping village. Details: {}",
                           multiResult.failureReason());
            return StationSetupResult.failure();
        }

        BlockPos stationPositionToUse = multiResult.selectedPosition().stationPosition();
        PlannedPath preValidationPath = multiResult.selectedPath();
        Direction targetDir = multiResult.selectedRunway().trackDirection;
        // The zone is rebuilt with the chosen station position and the evaluator's approach
        // direction. The selected runway's track direction, start, end and village bounds are
        // kept.
        VillageEdgeFinder.StationZone effectiveRunway =
            new VillageEdgeFinder.StationZone(
                stationPositionToUse,
                multiResult.selectedRunway().trackDirection,
                multiResult.approachDirection(),
                multiResult.selectedRunway().trackStart,
                multiResult.selectedRunway().trackEnd,
                multiResult.selectedRunway().villageBounds
            );

        return completeStationSetup(head, start, level, stationPositionToUse, preValidationPath, targetDir, effectiveRunway);
    }

    /**
     * Completes station setup with the given position.
     */
    private static StationSetupResult completeStationSetup(
            TrackExpansionHead head,
            BlockPos start,
            ServerLevel level,
            BlockPos stationPosition,
            PlannedPath preValidationPath,
            Direction targetDir,
            VillageEdgeFinder.StationZone effectiveRunway) {

        Direction currentDir = head.getDirection();

        // The runway is confirmed before the attempted-village check, so a head that loses the
        // race below confirms first and then clears its village state.
        head.getVillageState().confirmRunway(effectiveRunway);

        // Re-check that this village doesn't already have a station before placing.
        // Multiple heads can try to place stations for the same village; only the
        // head that marks the village first may place its station.
        VillageTargetingSavedData savedData = VillageTargetingSavedData.get(level);
        UUID villageId = head.getVillageState().getTargetVillageId();
        // tryMarkVillageAttempted fails when the village is already marked, so only the first head
        // to mark it builds a station. Any later head clears its state and gets a failure.
        if (!savedData.getAttemptedTracker().tryMarkVillageAttempted(
                villageId, AttemptedVillageTracker.AttemptReason.STATION_PLACED)) {
            TrackLogger.warn("[STATION-APPROACH] Village {} already has a station (race condition prevented) - aborting", villageId);
            head.getVillageState().clear();
            return StationSetupResult.failure();
        }

        VillageStationBuilder.StationPlacementResult stationResult =
            VillageStationBuilder.placeStation(level, stationPosition, targetDir, start);

        // A failed build returns before the saved data is marked dirty and before any placement is
        // stored on the head.
        if (!stationResult.success) {
            return StationSetupResult.failure();
        }

        // Reached only after a successful build, so the dirty flag follows an actual placement.
        savedData.setDirty(); // Mark dirty so attempted village persists to disk

        // The builder's result is recorded as a successful SchematicPlacementResult with the last
        // two fields null. Its trackEntryPoint becomes the trackStart that handleStationExitStage
        // later treats as the entry point.
        head.getVillageState().setPlacedStation(new SchematicPlacer.SchematicPlacementResult(
            true,
            stationResult.stationPosition,
            stationResult.trackEntryPoint,
            stationResult.trackExitPoint,
            stationResult.trackDirection,
            null,
            null
        ));

        // The path found during evaluation becomes the one PathExecutor follows. The terrain-plan
        // approach path is cleared so only the station path remains on the head.
        head.getVillageState().setStationApproachPath(preValidationPath);
        head.getTerrainPlanState().clearApproachPath();

        // The first segment runs at once with no terrain scan, using the head's direction read
        // before the runway was confirmed. Its decision, even an invalid one, is wrapped as
        // success.
        PlacementDecision pathDecision = executePathSegment(head, start, currentDir, null, level);

        return StationSetupResult.success(pathDecision);
    }

    /**
     * Executes the next planned path segment of the head's village approach.
     */
    public static PlacementDecision executePathSegment(
            TrackExpansionHead head,
            BlockPos start,
            Direction direction,
            TerrainScanner.TerrainScan scan,
            ServerLevel level) {

        // PathExecutor reads the station approach path stored in the head's village state, so that
        // path must have been set beforehand.
        PlacementDecision decision = PathExecutor.executeNextSegment(
            head.getVillageState(),
            start,
            direction,
            scan,
            level
        );

        // A null decision means no segment could be produced. It is logged and turned into an
        // invalid decision, so this method never returns null.
        if (decision == null) {
            LOGGER.error("[VILLAGE-PATH-FAILURE] Head {} path execution failed at {} toward village {}",
                head.getHeadNumber(),
                start,
                head.getVillageState().getTargetVillageCenter());
            return PlacementDecision.invalid();
        }

        return decision;
    }

    /**
     * Handles the station exit stage when track is placed from station exit point.
     */
    public static Optional<PlacementDecision> handleStationExitStage(
            TrackExpansionHead head,
            BlockPos start,
            Direction direction) {

        // Without a successful placement there is no entry point to aim at, so the village state
        // is cleared and no decision is given.
        SchematicPlacer.SchematicPlacementResult placedStation = head.getVillageState().getPlacedStation();
        if (placedStation == null || !placedStation.success) {
            head.getVillageState().clear();
            return Optional.empty();
        }

        BlockPos entryPoint = placedStation.trackStart;

        // Squared horizontal distance avoids a square root. For example, start (10,64,10) and
        // entry (11,64,10) give 1.
        int horizDistSqr = (start.getX() - entryPoint.getX()) * (start.getX() - entryPoint.getX()) +
                          (start.getZ() - entryPoint.getZ()) * (start.getZ() - entryPoint.getZ());
        int vertDist = Math.abs(start.getY() - entryPoint.getY());

        // Arrival needs a squared horizontal distance under 4 and an identical Y, since vertDist
        // is never negative. An offset of (1,0,1) gives 2 and counts as arrival; (2,0,0) gives 4
        // and does not.
        if (horizDistSqr < 4 && vertDist <= 0) {
            head.getVillageState().markReached();
            head.clearVisitedHistory();
            return Optional.of(PlacementDecision.station(start, direction));
        }

        // When heading straight for the entry would revisit this head's track, a new path is
        // planned using the station config. It ends facing the station's track direction.
        if (head.wouldCreateLoop(entryPoint)) {
            TrackLogger.warn("[STATION-APPROACH] Loop detected! Head {} at {} cannot reach station entry at {} without looping. Attempting re-plan.",
                    head.getHeadNumber(), start.toShortString(), entryPoint.toShortString());

            Direction targetDir = placedStation.trackDirection;
            PlannedPath newPath = PathPlanner.planPath(
                    start, direction, entryPoint, targetDir,
                    PathPlannerConfig.forStation());

            if (newPath.valid && !newPath.isEmpty()) {
                BlockPos pathFinalPos = newPath.finalPosition;
                // The re-planned end point is checked as well. If it also loops, the head is
                // marked reached and complete so it stops instead of circling.
                if (pathFinalPos != null && head.wouldCreateLoop(pathFinalPos)) {
                    TrackLogger.warn("[STATION-APPROACH] Re-planned path also loops! Head {} abandoning station approach.",
                            head.getHeadNumber());
                    head.getVillageState().markReached();
                    head.markComplete();
                    return Optional.of(PlacementDecision.invalid());
                }
                head.getVillageState().setStationApproachPath(newPath);
                // This runs with a null scan and a null level. ofNullable turns a null decision
                // into an empty Optional, unlike executePathSegment, which returns invalid.
                return Optional.ofNullable(PathExecutor.executeNextSegment(head.getVillageState(), start, direction, null, null));
            } else {
                TrackLogger.warn("[STATION-APPROACH] Re-plan failed! Head {} cannot reach station. Marking complete.",
                        head.getHeadNumber());
                head.getVillageState().markReached();
                head.markComplete();
                return Optional.of(PlacementDecision.invalid());
            }
        }

        // Truncated toward zero; for example, horizDistSqr 50 gives 7.
        int horizDist = (int) Math.sqrt(horizDistSqr);
        // Positive means the entry point is above the head, negative below.
        int elevChange = entryPoint.getY() - start.getY();

        // A slope the validator rejects triggers a re-plan. If that fails, execution continues to
        // the straight and bezier checks below.
        if (!SlopeValidator.isValidSlope(horizDist, elevChange)) {
            TrackLogger.warn("[STATION-APPROACH] Exit bezier slope too steep (horizDist={}, elevChange={}). Attempting re-plan.",
                    horizDist, elevChange);

            Direction targetDir = placedStation.trackDirection;
            PlannedPath rePlan = PathPlanner.planPath(
                    start, direction, entryPoint, targetDir,
                    PathPlannerConfig.forStation());

            if (rePlan.valid && !rePlan.isEmpty()) {
                head.getVillageState().setStationApproachPath(rePlan);
                return Optional.ofNullable(PathExecutor.executeNextSegment(head.getVillageState(), start, direction, null, null));
            }
            TrackLogger.warn("[STATION-APPROACH] Re-plan failed, falling through to direct bezier as last resort");
        }

        // Track along the X axis must keep Z unchanged, and track along Z must keep X unchanged,
        // for a straight piece to reach the entry.
        boolean isStraightAlongAxis = direction.getAxis() == Direction.Axis.X
                ? start.getZ() == entryPoint.getZ()
                : start.getX() == entryPoint.getX();
        // The entry must lie ahead in the direction of travel; one behind the head fails this even
        // when aligned.
        boolean correctDirection =
                (direction == Direction.EAST && entryPoint.getX() > start.getX()) ||
                (direction == Direction.WEST && entryPoint.getX() < start.getX()) ||
                (direction == Direction.SOUTH && entryPoint.getZ() > start.getZ()) ||
                (direction == Direction.NORTH && entryPoint.getZ() < start.getZ());
        if (elevChange == 0 && isStraightAlongAxis && correctDirection) {
            // One component is zero here, so the Manhattan sum is the straight length. Start x=100
            // and entry x=112 on the same Z give 12.
            int straightDist = Math.abs(entryPoint.getX() - start.getX()) + Math.abs(entryPoint.getZ() - start.getZ());
            return Optional.of(PlacementDecision.straight(start, straightDist));
        }

        // Every remaining case, including a slope the re-plan could not fix, ends in an exempted
        // bezier to the entry point.
        return Optional.of(PlacementDecision.bezierWithExemption(start, entryPoint, direction));
    }
}
