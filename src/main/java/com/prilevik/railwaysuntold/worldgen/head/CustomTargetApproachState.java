package com.prilevik.railwaysuntold.worldgen.head;

import com.prilevik.railwaysuntold.worldgen.planner.ApproachState;

import net.minecraft.class_2338;

public class CustomTargetApproachState extends ApproachState {
    public static final int PATH_PLANNING_DISTANCE = 200;

    public static final int TARGET_REACHED_DISTANCE = 5;

    private class_2338 targetPos;
    private boolean pathPlanningTriggered;
    private boolean disableBranching;
    private boolean disableVillageTargeting;

    public void setTargetPos(class_2338 target) {
        this.targetPos = target;
        this.pathPlanningTriggered = false;
        this.disableBranching = true;
        this.disableVillageTargeting = true;

        clearApproachPath();
    }

    public class_2338 getTargetPos() {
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

    public boolean shouldTriggerPathPlanning(class_2338 currentPos) {
        if (targetPos == null || pathPlanningTriggered) return false;

        int distance = currentPos.method_19455(targetPos);
        return distance <= PATH_PLANNING_DISTANCE;
    }

    public boolean hasReachedTarget(class_2338 currentPos) {
        if (targetPos == null) return false;
        return currentPos.method_19455(targetPos) <= TARGET_REACHED_DISTANCE;
    }

}
