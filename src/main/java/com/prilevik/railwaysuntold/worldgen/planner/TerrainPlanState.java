package com.prilevik.railwaysuntold.worldgen.planner;

import com.prilevik.railwaysuntold.util.core.TrackLogger;
import com.prilevik.railwaysuntold.worldgen.placement.analyzer.BezierCrossingDetector;
import com.prilevik.railwaysuntold.worldgen.planner.noise.CoarseRoute;
import com.prilevik.railwaysuntold.worldgen.terrain.NoiseStructureScanner;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/**
 * Per-head terrain planning state: the active terrain path and its cursor, the count of
 * consecutive plan failures (the head stops planning after {@link #MAX_PLAN_FAILURES}),
 * the coarse route guiding the local planner (with a flag while it is being rebuilt), the
 * position of the last coarse re-plan, a pending crossing conflict and the structures
 * predicted along the coarse route.
 */
public class TerrainPlanState extends ApproachState {

    /** Consecutive failures after which the head stops terrain planning. */
    public static final int MAX_PLAN_FAILURES = 3;

    /** Minimum distance between two coarse re-plans triggered from local planning. */
    public static final int MIN_REPLAN_DISTANCE = 64;

    private int consecutiveFailures;
    @Nullable private volatile CoarseRoute coarseRoute;
    private volatile boolean routeRebuilding;
    @Nullable private BlockPos lastReplanPos;
    @Nullable private BezierCrossingDetector.CrossingInfo pendingCrossing;

    /** Starts executing a freshly planned path. */
    public void activatePlanning(PlannedPath path) {
        setApproachPath(path);
    }

    @Override
    public void advanceToNextSegment() {
        super.advanceToNextSegment();
        // A segment executed: the plan works, so earlier failures no longer count.
        consecutiveFailures = 0;
    }

    /** Records a failed plan execution and drops the path so the next step plans again. */
    public void handlePlanFailure() {
        consecutiveFailures++;
        clearApproachPath();
        TrackLogger.warn("[TERRAIN-PLANNING] Plan failure {}/{}", consecutiveFailures, MAX_PLAN_FAILURES);
    }

    public boolean shouldStopHead() {
        return consecutiveFailures >= MAX_PLAN_FAILURES;
    }

    public void resetFailures() {
        consecutiveFailures = 0;
    }

    @Nullable
    public CoarseRoute getCoarseRoute() {
        return coarseRoute;
    }

    /** Attaches (or with null, drops) the coarse route; a finished rebuild ends here. */
    public void setCoarseRoute(@Nullable CoarseRoute route) {
        this.coarseRoute = route;
        this.routeRebuilding = false;
    }

    public boolean isRouteRebuilding() {
        return routeRebuilding;
    }

    public void setRouteRebuilding(boolean rebuilding) {
        this.routeRebuilding = rebuilding;
    }

    /** A coarse re-plan is allowed unless one is running or the last one was started nearby. */
    public boolean canReplanAt(BlockPos pos) {
        if (routeRebuilding) return false;
        return lastReplanPos == null || lastReplanPos.distManhattan(pos) >= MIN_REPLAN_DISTANCE;
    }

    public void recordReplanAt(BlockPos pos) {
        this.lastReplanPos = pos.immutable();
    }

    /** Records the crossing of existing track that the next planned segment would make. */
    public void setCrossingConflict(@Nullable BezierCrossingDetector.CrossingInfo crossing) {
        this.pendingCrossing = crossing;
    }

    public boolean hasCrossingConflict() {
        return pendingCrossing != null;
    }

    @Nullable
    public BezierCrossingDetector.CrossingInfo getCrossingInfo() {
        return pendingCrossing;
    }

    public void clearCrossingConflict() {
        this.pendingCrossing = null;
    }

    /**
     * The predicted structure of the coarse route closest to {@code pos} within
     * {@code radius} blocks (horizontal), or null.
     */
    @Nullable
    public NoiseStructureScanner.PredictedStructure getStructureWarningNear(BlockPos pos, int radius) {
        CoarseRoute route = coarseRoute;
        if (route == null) return null;
        NoiseStructureScanner.PredictedStructure best = null;
        double bestDist = radius;
        for (NoiseStructureScanner.PredictedStructure s : route.getPredictedStructures()) {
            BlockPos c = s.approximateCenter();
            double d = Math.hypot(c.getX() - pos.getX(), c.getZ() - pos.getZ());
            if (d <= bestDist) {
                bestDist = d;
                best = s;
            }
        }
        return best;
    }
}
