/*
 * Places track for a head along terrain-aware planned paths, keeping the current path in the
 * head's TerrainPlanState between calls. A stored path is continued first. A new plan needs a
 * height profile of at least 40 entries and a scan that sees its full range, and it is guided by
 * the coarse route segment around the start when a coarse route is attached. If the guided plan
 * fails but a plan without the coarse segment succeeds, the local plan is used and the coarse
 * route may be rebuilt toward the village route target. Every executed segment passes through
 * recordCrossing, which replaces a segment that crosses existing track with a defer decision.
 */
package com.prilevik.railwaysuntold.worldgen.placement.decider;

import com.prilevik.railwaysuntold.util.core.TrackLogger;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;
import com.prilevik.railwaysuntold.worldgen.placement.analyzer.BezierCrossingDetector;
import com.prilevik.railwaysuntold.worldgen.planner.PathExecutor;
import com.prilevik.railwaysuntold.worldgen.planner.PathPlannerConfig;
import com.prilevik.railwaysuntold.worldgen.planner.PlannedPath;
import com.prilevik.railwaysuntold.worldgen.planner.TerrainAwarePlanner;
import com.prilevik.railwaysuntold.worldgen.planner.TerrainPlanState;
import com.prilevik.railwaysuntold.worldgen.planner.noise.CoarseRoute;
import com.prilevik.railwaysuntold.worldgen.planner.noise.CoarseRouteFactory;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainScanner;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/**
 * Decider for terrain-aware planning. Consumes the coarse route (if set) as a
 * guide for the local planner.
 */
public final class TerrainAwarePlanningDecider {
    private TerrainAwarePlanningDecider() {}

    /**
     * availableLookahead is passed straight to the planner. Returns empty when the state says the
     * head should stop, when segment execution yields null (after handlePlanFailure), or when the
     * scan data is too short or not fully visible for planning.
     */
    public static Optional<PlacementDecision> tryPlanning(
            TrackExpansionHead head,
            BlockPos start,
            Direction direction,
            TerrainScanner.TerrainScan scan,
            ServerLevel level,
            int availableLookahead
    ) {
        TerrainPlanState state = head.getTerrainPlanState();

        // The stop check comes first, so a stopped head neither continues its stored path nor
        // plans again.
        if (state.shouldStopHead()) {
            return Optional.empty();
        }

        if (state.hasRemainingPath()) {
            PlacementDecision decision = PathExecutor.executeNextSegment(
                    state, start, direction, scan, level
            );
            // The crossing check also covers segments of a path stored by an earlier call, not
            // only fresh plans.
            decision = recordCrossing(head, decision, start, direction, level);
            if (decision != null) {
                return Optional.of(decision);
            }
            // A null result from the stored path is reported to the state and ends this call with
            // empty; no new plan is tried in the same call.
            state.handlePlanFailure();
            return Optional.empty();
        }

        int[] heightProfile = scan.getHeightProfile();
        // With 39 or fewer heights, or no profile at all, no plan is attempted and the result is
        // empty.
        if (heightProfile == null || heightProfile.length < 40) {
            return Optional.empty();
        }

        if (!scan.canSeeFullRange()) {
            return Optional.empty();
        }

        // Look up the coarse segment covering `start`.
        CoarseRoute.CoarseSegment coarseSegment = state.getCoarseRoute() != null
                ? state.getCoarseRoute().getSegmentForPosition(start)
                : null;

        PathPlannerConfig config = PathPlannerConfig.forTerrainPlanning();
        // Plans from the start position at its own Y, using the world seed and the coarse segment;
        // a null segment means unguided local planning.
        PlannedPath path = TerrainAwarePlanner.planPath(
                start, direction, scan, start.getY(), config,
                level.getSeed(), availableLookahead, coarseSegment, level
        );

        // If the coarse-guided plan failed but a local-only re-plan succeeds,
        // use the local plan and replan the coarse route. Throttled by
        // canReplanAt.
        if ((!path.valid || path.isEmpty()) && coarseSegment != null) {
            // Same call as above with the coarse segment replaced by null, so the planner relies
            // on local terrain alone.
            PlannedPath localPath = TerrainAwarePlanner.planPath(
                    start, direction, scan, start.getY(), config,
                    level.getSeed(), availableLookahead, null, level
            );
            if (localPath.valid && !localPath.isEmpty()) {
                TrackLogger.info(
                        "[TERRAIN-PLANNING] Coarse-guided plan failed at {}, local terrain plan succeeded — replanning coarse route",
                        start
                );
                // The local path is used even when canReplanAt throttles the coarse rebuild below.
                path = localPath;
                if (state.canReplanAt(start)) {
                    state.recordReplanAt(start);
                    BlockPos routeTarget = getRouteTarget(head);
                    // With no village route target the coarse route is left as it is, but the
                    // local path is still used.
                    if (routeTarget != null) {
                        CoarseRouteFactory.createAndAttach(level, head, routeTarget);
                    }
                }
            }
        }

        if (path.valid && !path.isEmpty()) {
            // The path is stored in the state before execution, because PathExecutor reads the
            // next segment from the state.
            state.activatePlanning(path);
            PlacementDecision decision = PathExecutor.executeNextSegment(
                    state, start, direction, scan, level
            );
            decision = recordCrossing(head, decision, start, direction, level);
            if (decision != null) {
                return Optional.of(decision);
            }
            // Execution failed right after activation; the failure goes to the state and the
            // method returns empty.
            state.handlePlanFailure();
        }

        return Optional.empty();
    }

    /**
     * A planned segment laid out across existing track is not placed: the crossing is recorded and
     * the head waits, for TrackCollisionRule to resolve it on the head's next step.
     */
    @Nullable
    private static PlacementDecision recordCrossing(TrackExpansionHead head, @Nullable PlacementDecision decision,
                                                    BlockPos start, Direction direction, ServerLevel level) {
        // A null decision, or one with no endpoint, is returned unchanged without a crossing
        // check.
        BlockPos end = decision != null ? decision.getEndpoint(start, direction) : null;
        if (end == null) return decision;
        // Curves are tested along the arc positions derived from their curve parameters; other
        // types are tested along the straight line from start to end.
        BezierCrossingDetector.CrossingInfo crossing = decision.getType() == PlacementDecision.Type.CURVE
                ? BezierCrossingDetector.detectCrossingAlongPath(level,
                        CurveParameterDecider.arcPositions(decision.getCurveParams()), direction)
                : BezierCrossingDetector.detectCrossing(level, start, end, direction);
        if (crossing == null) return decision;
        TrackLogger.info("[TERRAIN-PLANNING] Head {}: planned {} {} -> {} crosses track at {}, crossing recorded",
                head.getHeadNumber(), decision.getType(), start.toShortString(), end.toShortString(),
                crossing.crossingPoint().toShortString());
        head.getTerrainPlanState().setCrossingConflict(crossing);
        // The crossing is stored on the terrain plan state and the segment is replaced by a defer
        // decision.
        return PlacementDecision.defer();
    }

    private static BlockPos getRouteTarget(TrackExpansionHead head) {
        // May return null; the caller checks for it before rebuilding the coarse route.
        return head.getVillageState().getRouteTarget();
    }

    /**
     * Only logs the stop reason with the head number, position and direction; it changes no state.
     */
    public static void logPlanningFailure(
            TrackExpansionHead head,
            BlockPos start,
            Direction direction,
            String reason
    ) {
        TrackLogger.info(
                "[TRACK STOPPED] Head {} at {} dir={}: {}",
                head.getHeadNumber(), start, direction, reason
        );
    }
}
