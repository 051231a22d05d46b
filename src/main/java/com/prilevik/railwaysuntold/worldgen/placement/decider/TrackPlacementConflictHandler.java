/*
 * Public entry point for settling conflicts between a head's next run and existing track, together
 * with the types that carry the outcome. checkForTrackCollision runs detection first and reports
 * no conflict when nothing is found. resolveKnownCollision skips detection and uses a collision
 * the caller already holds. Both choose a resolution and execute it through the same path,
 * returning a result kind plus, for crossing or avoidance outcomes, the placement decision to use.
 */
package com.prilevik.railwaysuntold.worldgen.placement.decider;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;
import com.prilevik.railwaysuntold.worldgen.tracking.BoundarySegmentData;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

public class TrackPlacementConflictHandler {

    /**
     * One detected hit: the track's position and height, whether it counts as complex (which
     * forces over or under), its direction if known, and whether it is perpendicular to the head.
     * It also holds the signed distance ahead and the recorded segment, which later placement
     * attempts exclude.
     */
    public record TrackCollisionInfo(
        BlockPos trackPosition,
        int trackY,
        boolean isComplex,
        Direction trackDirection,
        boolean isPerpendicular,
        int distanceToCrossing,
        @Nullable BoundarySegmentData.ConnectedSegment existingSegment
    ) {
        /**
         * Builds a record with no recorded segment.
         */
        public TrackCollisionInfo(BlockPos trackPosition, int trackY, boolean isComplex,
                                   Direction trackDirection, boolean isPerpendicular, int distanceToCrossing) {
            this(trackPosition, trackY, isComplex, trackDirection, isPerpendicular, distanceToCrossing, null);
        }
    }

    public enum CollisionResolution {
        CROSSING,
        OVER,
        UNDER
    }

    public enum ConflictResult {
        NO_CONFLICT,
        CROSSING_RESOLVED,
        AVOIDANCE_SUCCEEDED,
        SHOULD_TRY_ALTERNATIVE,
        HEAD_TERMINATED
    }

    /**
     * Through the factories, avoidanceDecision is set only for CROSSING_RESOLVED and
     * AVOIDANCE_SUCCEEDED.
     */
    public record ConflictCheckResult(
        ConflictResult result,
        PlacementDecision avoidanceDecision
    ) {
        public static ConflictCheckResult noConflict() {
            return new ConflictCheckResult(ConflictResult.NO_CONFLICT, null);
        }

        public static ConflictCheckResult crossingResolved(PlacementDecision decision) {
            return new ConflictCheckResult(ConflictResult.CROSSING_RESOLVED, decision);
        }

        public static ConflictCheckResult avoidanceSucceeded(PlacementDecision decision) {
            return new ConflictCheckResult(ConflictResult.AVOIDANCE_SUCCEEDED, decision);
        }

        public static ConflictCheckResult tryAlternative() {
            return new ConflictCheckResult(ConflictResult.SHOULD_TRY_ALTERNATIVE, null);
        }

        public static ConflictCheckResult terminated() {
            return new ConflictCheckResult(ConflictResult.HEAD_TERMINATED, null);
        }
    }

    /**
     * Detects first. A null detection, including when the end chunk is unloaded, becomes
     * NO_CONFLICT without any resolution being run.
     */
    public static ConflictCheckResult checkForTrackCollision(
            TrackExpansionHead head, ServerLevel level, BlockPos start, BlockPos end,
            Direction direction, RailwaysUntoldConfig config) {

        TrackCollisionInfo collision = TrackCollisionDetector.detectTrackInPath(level, start, end, direction);
        if (collision == null) {
            return ConflictCheckResult.noConflict();
        }

        CollisionResolution resolution = TrackCollisionResolver.determineResolution(start, collision);
        return TrackCollisionResolver.executeResolution(new TrackCollisionResolver.ConflictContext(
                head, level, start, direction, collision, resolution, config));
    }

    /**
     * Same resolution path as checkForTrackCollision, but it never reports NO_CONFLICT because a
     * collision is given.
     */
    public static ConflictCheckResult resolveKnownCollision(
            TrackExpansionHead head, ServerLevel level, BlockPos start,
            Direction direction, TrackCollisionInfo collision, RailwaysUntoldConfig config) {

        CollisionResolution resolution = TrackCollisionResolver.determineResolution(start, collision);
        return TrackCollisionResolver.executeResolution(new TrackCollisionResolver.ConflictContext(
                head, level, start, direction, collision, resolution, config));
    }
}
