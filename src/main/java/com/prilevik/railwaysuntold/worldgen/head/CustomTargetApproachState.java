/*
 * Holds one fixed target for a head plus the flags that go with it; setting a target switches off
 * branching and village targeting and re-arms a one-shot path-planning trigger. Callers poll
 * shouldTriggerPathPlanning with the current position and then call markPathPlanningTriggered, so
 * planning fires once per target. hasReachedTarget reports arrival within 5 blocks Manhattan
 * distance.
 */
package com.prilevik.railwaysuntold.worldgen.head;

import com.prilevik.railwaysuntold.worldgen.planner.ApproachState;

import net.minecraft.core.BlockPos;

public class CustomTargetApproachState extends ApproachState {
    public static final int PATH_PLANNING_DISTANCE = 200;

    public static final int TARGET_REACHED_DISTANCE = 5;

    private BlockPos targetPos;
    private boolean pathPlanningTriggered;
    private boolean disableBranching;
    private boolean disableVillageTargeting;

    /**
     * A new target discards any approach path built for the old one and re-arms the trigger; the
     * two disable flags are set true here and this class never clears them.
     */
    public void setTargetPos(BlockPos target) {
        this.targetPos = target;
        this.pathPlanningTriggered = false;
        this.disableBranching = true;
        this.disableVillageTargeting = true;

        clearApproachPath();
    }

    public BlockPos getTargetPos() {
        return targetPos;
    }

    public boolean hasTarget() {
        return targetPos != null;
    }

    public boolean isBranchingDisabled() {
        return disableBranching;
    }

    public boolean isVillageTargetingDisabled() {
        return disableVillageTargeting;
    }

    public void markPathPlanningTriggered() {
        this.pathPlanningTriggered = true;
    }

    /**
     * Uses Manhattan distance including Y, so (0,64,0) to (150,64,60) is 210 and does not fire; at
     * 200 or less it returns true until markPathPlanningTriggered is called.
     */
    public boolean shouldTriggerPathPlanning(BlockPos currentPos) {
        if (targetPos == null || pathPlanningTriggered) return false;

        int distance = currentPos.distManhattan(targetPos);
        return distance <= PATH_PLANNING_DISTANCE;
    }

    public boolean hasReachedTarget(BlockPos currentPos) {
        if (targetPos == null) return false;
        return currentPos.distManhattan(targetPos) <= TARGET_REACHED_DISTANCE;
    }

}
