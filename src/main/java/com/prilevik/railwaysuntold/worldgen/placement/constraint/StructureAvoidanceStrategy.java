/*
 * Finds villages and predicted non-village structures that lie on a head's trajectory and, in
 * apply, tries to curve around them. detect checks nearby villages first and then a single
 * predicted structure warning, returning the first box crossed by the line from the current
 * position to the trajectory end. apply runs detect, then does nothing when the head is already
 * tunnelling or the coarse route advises a tunnel well below the obstacle. Otherwise it asks
 * AvoidanceCurveCalculator for a curve in either direction, and returns a defer decision when
 * neither works.
 */
package com.prilevik.railwaysuntold.worldgen.placement.constraint;

import com.prilevik.railwaysuntold.config.StructureAvoidanceFilter;
import com.prilevik.railwaysuntold.util.core.TrackLogger;
import com.prilevik.railwaysuntold.util.spatial.TrajectoryIntersection;
import com.prilevik.railwaysuntold.worldgen.head.state.CurveTrackingState;
import com.prilevik.railwaysuntold.worldgen.placement.AvoidanceCurveCalculator;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;
import com.prilevik.railwaysuntold.worldgen.planner.PathPlanner;
import com.prilevik.railwaysuntold.worldgen.planner.noise.CoarseRoute;
import com.prilevik.railwaysuntold.worldgen.terrain.NoiseStructureScanner;
import com.prilevik.railwaysuntold.worldgen.village.PredictedVillageLayout;
import com.prilevik.railwaysuntold.worldgen.village.VillageInfo;
import com.prilevik.railwaysuntold.worldgen.village.VillageLayoutPredictor;
import com.prilevik.railwaysuntold.worldgen.village.VillageLocator;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class StructureAvoidanceStrategy implements AvoidanceStrategy {

    private static final int PRIORITY = 2;
    private static final int SCAN_RADIUS = 80;
    private static final int BUFFER = 40;
    /**
     * Half-width of the box put around a predicted structure centre, giving a 97-block square.
     */
    private static final int STRUCTURE_BOUNDING_RADIUS = 48;

    /**
     * Limits used by isOnValidApproach to decide when the target village may be entered rather
     * than avoided.
     */
    private static final int MAX_APPROACH_LATERAL = 40;

    private static final int MAX_APPROACH_FORWARD = 150;

    @Override
    public int getPriority() {
        return PRIORITY;
    }

    @Override
    public Optional<ObstacleInfo> detect(AvoidanceContext context) {
        int endX = context.trajectoryEndX();
        int endZ = context.trajectoryEndZ();

        // Diagonal headings scan twice as far, 160 instead of 80.
        int scanRadius = context.isDiagonal() ? SCAN_RADIUS * 2 : SCAN_RADIUS;

        List<VillageInfo> nearby = VillageLocator.findVillagesInRadius(
                context.level(), context.destPos(), scanRadius);

        UUID targetVillageId = context.head().getVillageState().getTargetVillageId();

        for (VillageInfo village : nearby) {
            boolean isTargetVillage = village.villageId.equals(targetVillageId);

            // The target village is skipped only while the head is lined up on its station;
            // otherwise it is treated like any other village.
            if (isTargetVillage && isOnValidApproach(context)) {
                continue;
            }

            // Drops villages whose Manhattan distance from the destination exceeds the scan
            // radius.
            int dist = context.destPos().distManhattan(village.center);
            if (dist > scanRadius) continue;

            BoundingBox obstacleBox = getVillageBoundingBox(context, village);

            // Only a village whose padded box the trajectory segment crosses is an obstacle; one
            // merely nearby is ignored.
            if (!TrajectoryIntersection.trajectoryIntersectsBox(context.currentPos(), endX, endZ, obstacleBox)) continue;

            TrackLogger.info("[STRUCTURE-AVOID] Head {} at {} {}: village {} at {} in path (target={})",
                    context.head().getHeadNumber(), context.currentPos(),
                    context.isDiagonal() ? "diagonal=" + context.diagonalDir() : "dir=" + context.expandDir(),
                    village.villageType, village.center, isTargetVillage);

            // Returns on the first hit, so a village in the path wins over any predicted
            // structure.
            return Optional.of(new ObstacleInfo(obstacleBox, "village " + village.villageType));
        }

        // Only one warning is consulted; villages are skipped here because the loop above covers
        // them, and blacklisted structure sets are never avoided.
        NoiseStructureScanner.PredictedStructure warning =
                context.head().getTerrainPlanState().getStructureWarningNear(context.destPos(), scanRadius);
        if (warning != null && !warning.isVillage() && !StructureAvoidanceFilter.isBlacklisted(warning.structureSetName())) {
            // Box spans 48 each way horizontally and from 10 below to 20 above the predicted
            // centre.
            BoundingBox obstacleBox = new BoundingBox(
                    warning.approximateCenter().getX() - STRUCTURE_BOUNDING_RADIUS,
                    warning.approximateCenter().getY() - 10,
                    warning.approximateCenter().getZ() - STRUCTURE_BOUNDING_RADIUS,
                    warning.approximateCenter().getX() + STRUCTURE_BOUNDING_RADIUS,
                    warning.approximateCenter().getY() + 20,
                    warning.approximateCenter().getZ() + STRUCTURE_BOUNDING_RADIUS
            );

            if (TrajectoryIntersection.trajectoryIntersectsBox(context.currentPos(), endX, endZ, obstacleBox)) {
                TrackLogger.info("[STRUCTURE-AVOID] Head {} at {} {}: predicted {} at {} in path",
                        context.head().getHeadNumber(), context.currentPos(),
                        context.isDiagonal() ? "diagonal=" + context.diagonalDir() : "dir=" + context.expandDir(),
                        warning.structureSetName(), warning.approximateCenter());

                return Optional.of(new ObstacleInfo(obstacleBox,
                        "structure " + warning.structureSetName()));
            }
        }

        return Optional.empty();
    }

    @Override
    public Optional<PlacementDecision> apply(AvoidanceContext context) {
        // No obstacle means this strategy makes no decision, leaving the choice to others.
        Optional<ObstacleInfo> obstacle = detect(context);
        if (obstacle.isEmpty()) return Optional.empty();

        ObstacleInfo info = obstacle.get();

        // Heads already in a tunnel skip curve avoidance.
        if (context.alreadyInTunnel()) {
            TrackLogger.info("[STRUCTURE-AVOID] Head {} at {}: skipping avoidance for {} — already in tunnel",
                    context.head().getHeadNumber(), context.currentPos(), info.description());
            return Optional.empty();
        }

        // If the coarse route plans a tunnel or undercrossing here, avoidance is skipped when both
        // advised ends pass more than 5 below the obstacle; with obstacle minY 54, advised Y 45 to
        // 48 are both under 49 and the head keeps straight.
        CoarseRoute coarseRoute = context.head().getTerrainPlanState().getCoarseRoute();
        if (coarseRoute != null) {
            CoarseRoute.CoarseSegment seg = coarseRoute.getSegmentForPosition(context.currentPos());
            if (seg != null && (seg.elevation().elevationAdvice() == CoarseRoute.WaypointType.TUNNEL ||
                    seg.elevation().elevationAdvice() == CoarseRoute.WaypointType.CROSSING_UNDER)) {
                int advisedStartY = seg.elevation().advisedStartY();
                int advisedEndY = seg.elevation().advisedEndY();
                int obstacleBottomY = info.box().minY();
                if (advisedStartY < obstacleBottomY - 5 && advisedEndY < obstacleBottomY - 5) {
                    TrackLogger.info("[STRUCTURE-AVOID] Head {} at {}: skipping avoidance for {} — coarse TUNNEL at Y={}-{} below obstacle Y={}",
                            context.head().getHeadNumber(), context.currentPos(), info.description(),
                            advisedStartY, advisedEndY, obstacleBottomY);
                    return Optional.empty();
                }
            }
        }

        // Prefer turning the opposite way from the previous curve.
        CurveTrackingState.CurveDirection lastDir = context.head().getPreviousCurveDirection();
        // Null means no preference; after a LEFT curve it asks for right (false), after RIGHT for
        // left (true), so repeated avoidances tend to zigzag rather than spiral.
        Boolean preferTurn = null;
        if (lastDir == CurveTrackingState.CurveDirection.LEFT) preferTurn = false;
        else if (lastDir == CurveTrackingState.CurveDirection.RIGHT) preferTurn = true;

        TrackLogger.info("[STRUCTURE-AVOID] Head {} at {} dir={}: routing around {} (prefer {})",
                context.head().getHeadNumber(), context.currentPos(), context.expandDir(),
                info.description(), preferTurn == null ? "none" : preferTurn ? "left" : "right");

        Optional<PlacementDecision> avoidance = AvoidanceCurveCalculator.findCurveAroundObstacleBothDirections(
                context.level(), context.currentPos(), context.expandDir(),
                info.box(), context.scan(), info.description(), preferTurn);

        // When neither direction yields a curve, a defer decision is returned instead of empty so
        // placement does not run straight into the obstacle.
        if (avoidance.isPresent()) return avoidance;

        TrackLogger.warn("[STRUCTURE-AVOID] Head {} at {}: cannot find avoidance curve for {}, deferring",
                context.head().getHeadNumber(), context.currentPos(), info.description());
        return Optional.of(PlacementDecision.defer());
    }

    /**
     * Valid only with a precomputed layout and a planned approach direction, and the station
     * target must be ahead by 1 to 149 blocks and within 39 blocks sideways; forward 100 with
     * lateral -30 passes, forward 0 or lateral 40 fails.
     */
    private boolean isOnValidApproach(AvoidanceContext context) {
        PredictedVillageLayout layout = context.head().getVillageState().getPrecomputedLayout();
        if (layout == null) return false;

        Direction planned = context.head().getVillageState().getPlannedApproachDirection();
        if (planned == null) return false;

        BlockPos steeringTarget = context.head().getVillageState().getStationTarget();

        int forward = PathPlanner.calculateForwardDistance(context.currentPos(), context.expandDir(), steeringTarget);
        int lateral = Math.abs(PathPlanner.calculateLateralOffset(context.currentPos(), context.expandDir(), steeringTarget));

        return forward > 0 && forward < MAX_APPROACH_FORWARD && lateral < MAX_APPROACH_LATERAL;
    }

    /**
     * Uses the predicted layout bounds padded by 8 horizontally, 10 below and 20 above; without a
     * layout it falls back to a square 40 each way around the village centre.
     */
    private BoundingBox getVillageBoundingBox(AvoidanceContext context, VillageInfo village) {
        ChunkPos villageChunk = new ChunkPos(village.center);
        PredictedVillageLayout layout =
                VillageLayoutPredictor.predict(context.level(), villageChunk);
        if (layout != null) {
            BoundingBox total = layout.totalBounds();
            int smallBuffer = 8;
            return new BoundingBox(
                    total.minX() - smallBuffer, total.minY() - 10, total.minZ() - smallBuffer,
                    total.maxX() + smallBuffer, total.maxY() + 20, total.maxZ() + smallBuffer
            );
        }

        return new BoundingBox(
                village.center.getX() - BUFFER, village.center.getY() - 10, village.center.getZ() - BUFFER,
                village.center.getX() + BUFFER, village.center.getY() + 20, village.center.getZ() + BUFFER
        );
    }
}
