package com.prilevik.railwaysuntold.worldgen.placement.constraint;

import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;

import java.util.Optional;

/**
 * One kind of obstacle a head must steer around (villages, structures, safety zones).
 * {@link AvoidanceConstraintService} runs the strategies in ascending {@link #getPriority()} order.
 */
public interface AvoidanceStrategy {

    /** Lower values run first. */
    int getPriority();

    /**
     * Returns a replacement decision that steers around an obstacle in the context's path
     * (a curve, or a defer when no way around is found), or empty when nothing is in the way.
     */
    Optional<PlacementDecision> apply(AvoidanceContext context);

    /**
     * Reports the obstacle in the context's path without computing a way around it.
     * Strategies that cannot tell an obstacle apart from its avoidance report nothing.
     */
    default Optional<ObstacleInfo> detect(AvoidanceContext context) {
        return Optional.empty();
    }
}
