/*
 * Steers a track head toward its custom target, keeping progress in the head's
 * CustomTargetApproachState between calls. When the state calls for planning, it plans a U-turn if
 * the target lies behind the head, or else a forward path. It stores the path in the state and
 * runs its first segment through PathExecutor. Later calls keep running segments of the stored
 * path. Arrival, planning failure and execution failure all end in an invalid decision. An empty
 * Optional means this decider has no decision to offer.
 */
package com.prilevik.railwaysuntold.worldgen.placement.decider;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.util.core.TrackLogger;
import com.prilevik.railwaysuntold.worldgen.head.CustomTargetApproachState;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;
import com.prilevik.railwaysuntold.worldgen.planner.PathExecutor;
import com.prilevik.railwaysuntold.worldgen.planner.PathPlanner;
import com.prilevik.railwaysuntold.worldgen.planner.PathPlannerConfig;
import com.prilevik.railwaysuntold.worldgen.planner.PlannedPath;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainScanner;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * Decider that steers a head toward its custom target by planning and
 * executing an approach path.
 */
public final class CustomTargetApproachDecider {
    private static final Logger LOGGER = LogUtils.getLogger();

    private CustomTargetApproachDecider() {}

    /**
     * Returns empty when the head has no target, or when planning is not due and no stored path
     * remains; any other outcome is a decision. An invalid decision is returned both on arrival
     * and on failure, so only the logs tell them apart.
     */
    public static Optional<PlacementDecision> tryApproach(
            TrackExpansionHead head,
            BlockPos start,
            Direction direction,
            TerrainScanner.TerrainScan scan,
            ServerLevel level
    ) {
        CustomTargetApproachState state = head.getCustomTargetState();
        BlockPos targetPos = state.getTargetPos();
        if (targetPos == null) {
            return Optional.empty();
        }

        // Arrival is checked before planning, so a head standing on its target stops even if part
        // of a path is still stored.
        if (state.hasReachedTarget(start)) {
            TrackLogger.info(
                    "[CUSTOM-TARGET] Head {} at {} reached target {} (success)",
                    head.getHeadNumber(), start, targetPos
            );
            return Optional.of(PlacementDecision.invalid());
        }

        boolean shouldPlan = state.shouldTriggerPathPlanning(start);
        if (shouldPlan) {
            // U-turn before forward planning when target sits behind the head
            if (PathPlanner.isTargetBehind(start, direction, targetPos)) {
                TrackLogger.info(
                        "[CUSTOM-TARGET] Target {} is behind head {} at {}, planning U-turn",
                        targetPos, head.getHeadNumber(), start
                );
                PlannedPath uTurnPath = PathPlanner.planUTurn(
                        start, direction, targetPos, PathPlannerConfig.forCustomTarget()
                );
                // A U-turn plan that is invalid or has no steps is not an error: control falls
                // through to the forward planning below.
                if (uTurnPath.valid && !uTurnPath.isEmpty()) {
                    state.setApproachPath(uTurnPath);
                    // ofNullable turns a null segment result into empty here, while the
                    // stored-path branch further down turns null into an invalid decision.
                    return Optional.ofNullable(
                            PathExecutor.executeNextSegment(state, start, direction, scan, level)
                    );
                }
            }
            // The head's current direction is passed for both direction arguments.
            PlannedPath path = PathPlanner.planPath(
                    start,
                    direction,
                    targetPos,
                    direction,
                    PathPlannerConfig.forCustomTarget()
            );
            if (path.valid) {
                state.setApproachPath(path);
                state.markPathPlanningTriggered();
                return Optional.ofNullable(
                        PathExecutor.executeNextSegment(state, start, direction, scan, level)
                );
            }
            LOGGER.error(
                    "[CUSTOM-TARGET-FAILURE] Head {} path planning failed to target {}: {}",
                    head.getHeadNumber(), targetPos, path.invalidReason
            );
            // A failed plan stops the approach with an invalid decision instead of letting other
            // deciders act.
            return Optional.of(PlacementDecision.invalid());
        }

        // Planning is not due on this call, so the path stored by an earlier call is continued one
        // segment at a time.
        if (state.hasRemainingPath()) {
            PlacementDecision pathDecision = PathExecutor.executeNextSegment(
                    state, start, direction, scan, level
            );
            if (pathDecision != null) {
                return Optional.of(pathDecision);
            }
            LOGGER.error(
                    "[CUSTOM-TARGET-FAILURE] Head {} path execution failed at {} toward target {}",
                    head.getHeadNumber(), start, targetPos
            );
            return Optional.of(PlacementDecision.invalid());
        }

        // No target work is possible on this call: no planning is due and no path is stored.
        return Optional.empty();
    }
}
