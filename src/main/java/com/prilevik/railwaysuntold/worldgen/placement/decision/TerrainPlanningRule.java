/*
 * Produces a terrain-planned decision for a head that is not following an approach path. The
 * planner's result is adjusted first by the village boundary constraint and then by the avoidance
 * constraint, and each step replaces the decision. When planning yields nothing and the head's
 * plan state reports that the head should stop, the failures are reset so the head can plan again
 * later.
 */
package com.prilevik.railwaysuntold.worldgen.placement.decision;

import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;
import com.prilevik.railwaysuntold.worldgen.placement.constraint.AvoidanceConstraintService;
import com.prilevik.railwaysuntold.worldgen.placement.constraint.VillageBoundaryConstraintService;
import com.prilevik.railwaysuntold.worldgen.placement.decider.TerrainAwarePlanningDecider;
import com.prilevik.railwaysuntold.worldgen.planner.TerrainPlanState;

import java.util.Optional;

/**
 * Proactive Terrain Planning (priority 70).
 * Skipped while a station or custom approach path is active; otherwise plans a path
 * through the terrain and applies village boundary and avoidance constraints to it.
 */
public class TerrainPlanningRule implements PlacementRule {

    @Override
    public Optional<PlacementDecision> decide(DeciderContext context) {
        boolean hasStationPath = context.head().getVillageState().hasStationApproachPath();
        // A custom path counts only when the head has a custom target and that target still has
        // path left; hasCustomTarget is checked first.
        boolean hasCustomPath = context.head().hasCustomTarget() &&
            context.head().getCustomTargetState().hasRemainingPath();

        boolean hasActiveApproachPath = hasStationPath || hasCustomPath;

        // While an approach path is active this rule abstains, so the path, not terrain planning,
        // steers the head.
        if (hasActiveApproachPath) {
            return Optional.empty();
        }

        Optional<PlacementDecision> result = TerrainAwarePlanningDecider.tryPlanning(
            context.head(),
            context.start(),
            context.direction(),
            context.scan(),
            context.level(),
            context.availableLookahead()
        );

        if (result.isPresent()) {
            PlacementDecision decision = result.get();

            // The order matters: avoidance is applied to the decision after the boundary
            // constraint has changed it, so avoidance has the final say.
            decision = VillageBoundaryConstraintService.apply(
                context.head(),
                decision,
                context.start(),
                context.direction(),
                context.scan(),
                context.level()
            );

            decision = AvoidanceConstraintService.apply(
                context.head(),
                decision,
                context.start(),
                context.direction(),
                context.scan(),
                context.level()
            );

            return Optional.of(decision);
        }

        // When STOP_HEAD decision reached, reset to allow recovery instead of permanent stall
        TerrainPlanState state = context.head().getTerrainPlanState();
        // The stop check is made only after planning fails; resetting the failures clears the stop
        // state for later calls.
        if (state.shouldStopHead()) {
            TerrainAwarePlanningDecider.logPlanningFailure(context.head(), context.start(), context.direction(),
                "Terrain planning failed after 3 attempts, resetting to allow recovery");
            state.resetFailures();
        }

        // Even after a reset this call gives no decision, so other rules decide the current step.
        return Optional.empty();
    }

    @Override
    public String getName() {
        return "TerrainPlanning";
    }

    @Override
    public int getPriority() {
        return 70;
    }
}
