/*
 * Decides and carries out how a head gets past a detected track: a level crossing, a route over
 * it, or a route under it. A resolution is chosen from the collision's shape and height and then
 * executed. A crossing that cannot be laid falls back to over or under. Over/under tries the
 * chosen side, then the opposite side, then curving away, and accepts a plan only if this head
 * could claim its span. When all of these fail, heads other than numbers 1 and 2 end with a
 * terminal wall and release their claims, while heads 1 and 2 get a try-alternative result.
 */
package com.prilevik.railwaysuntold.worldgen.placement.decider;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;
import com.prilevik.railwaysuntold.worldgen.placement.analyzer.TrackConflictResolver;
import com.prilevik.railwaysuntold.worldgen.tracking.BoundarySegmentData;
import com.prilevik.railwaysuntold.worldgen.tracking.ConnectedBoundaryTracker;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

class TrackCollisionResolver {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Largest height difference, in blocks, at which a straight perpendicular track is crossed at
     * grade instead of bridged or tunnelled.
     */
    private static final int CROSSING_Y_TOLERANCE = 3;

    /**
     * Only a non-complex perpendicular track within 3 blocks of the head's Y gets CROSSING. Head Y
     * 64 with track Y 67 crosses, while track Y 68 goes over or under. Complex or
     * non-perpendicular tracks always go over or under.
     */
    static TrackPlacementConflictHandler.CollisionResolution determineResolution(
            BlockPos headPos, TrackPlacementConflictHandler.TrackCollisionInfo collision) {

        int yDiff = Math.abs(headPos.getY() - collision.trackY());

        if (!collision.isComplex() && collision.isPerpendicular()) {
            if (yDiff <= CROSSING_Y_TOLERANCE) {
                return TrackPlacementConflictHandler.CollisionResolution.CROSSING;
            }
            return pickOverOrUnder(headPos.getY(), collision.trackY());
        }

        return pickOverOrUnder(headPos.getY(), collision.trackY());
    }

    /**
     * Compares the climb to a point clearance above the track with the drop to a point clearance
     * below it, and a tie goes OVER. With clearance 5 and track Y 64: head Y 66 is 3 from 69 and 7
     * from 59, so OVER. Head Y 64 is 5 from both, so OVER. Head Y 60 is 9 versus 1, so UNDER.
     */
    static TrackPlacementConflictHandler.CollisionResolution pickOverOrUnder(int headY, int trackY) {
        int clearanceHeight = RailwaysUntoldConfig.getVerticalExpansion() + 2;

        int overTargetY = trackY + clearanceHeight;
        int underTargetY = trackY - clearanceHeight;

        int overDistance = Math.abs(overTargetY - headY);
        int underDistance = Math.abs(underTargetY - headY);

        return overDistance <= underDistance
                ? TrackPlacementConflictHandler.CollisionResolution.OVER
                : TrackPlacementConflictHandler.CollisionResolution.UNDER;
    }

    /**
     * Carries everything one resolution attempt needs, so a fallback can rebuild it with only the
     * resolution changed.
     */
    record ConflictContext(
            TrackExpansionHead head,
            ServerLevel level,
            BlockPos start,
            Direction direction,
            TrackPlacementConflictHandler.TrackCollisionInfo collision,
            TrackPlacementConflictHandler.CollisionResolution resolution,
            RailwaysUntoldConfig config) {}

    static TrackPlacementConflictHandler.ConflictCheckResult executeResolution(ConflictContext ctx) {
        // The collided segment is passed to every attempt as the one to exclude.
        BoundarySegmentData.ConnectedSegment excludeSegment = ctx.collision.existingSegment();

        switch (ctx.resolution) {
            case CROSSING -> {
                Optional<PlacementDecision> crossingDecision = TrackConflictResolver.createCrossingApproach(
                        ctx.level, ctx.start, ctx.direction, ctx.collision.trackY(),
                        ctx.collision.distanceToCrossing(), ctx.config, excludeSegment);

                if (crossingDecision.isPresent()) {
                    return TrackPlacementConflictHandler.ConflictCheckResult.crossingResolved(crossingDecision.get());
                }

                // The fallback side is recomputed from the start Y, using the same rule as
                // pickOverOrUnder.
                TrackPlacementConflictHandler.CollisionResolution fallback = pickOverOrUnder(ctx.start.getY(), ctx.collision.trackY());
                return executeOverUnder(new ConflictContext(ctx.head, ctx.level, ctx.start, ctx.direction, ctx.collision, fallback, ctx.config));
            }
            case OVER, UNDER -> {
                return executeOverUnder(ctx);
            }
        }

        return TrackPlacementConflictHandler.ConflictCheckResult.tryAlternative();
    }

    private static TrackPlacementConflictHandler.ConflictCheckResult executeOverUnder(ConflictContext ctx) {
        BoundarySegmentData.ConnectedSegment excludeSegment = ctx.collision.existingSegment();

        int clearanceHeight = RailwaysUntoldConfig.getVerticalExpansion() + 2;
        int targetY = ctx.resolution == TrackPlacementConflictHandler.CollisionResolution.OVER
                ? ctx.collision.trackY() + clearanceHeight
                : ctx.collision.trackY() - clearanceHeight;
        // The offset is relative to the start. Track Y 64, clearance 5, OVER and start Y 66 give a
        // target of 69 and an offset of +3.
        int yOffset = targetY - ctx.start.getY();
        // The ramp ends 2 blocks short of the crossing but is never shorter than 8: a crossing 20
        // ahead allows 18, and one 6 ahead allows 8.
        int maxBezierDistance = Math.max(8, ctx.collision.distanceToCrossing() - 2);

        Optional<PlacementDecision> avoidanceDecision = TrackConflictResolver.tryOverUnderBezierWithMaxDistance(
                ctx.level, ctx.start, ctx.direction, yOffset, maxBezierDistance, ctx.config, excludeSegment);
        if (avoidanceDecision.isPresent() && wouldAvoidanceSucceed(ctx.level, avoidanceDecision.get(), ctx.head)) {
            return TrackPlacementConflictHandler.ConflictCheckResult.avoidanceSucceeded(avoidanceDecision.get());
        }

        // The opposite side is tried with the same clearance and distance limit.
        TrackPlacementConflictHandler.CollisionResolution opposite =
                ctx.resolution == TrackPlacementConflictHandler.CollisionResolution.OVER
                        ? TrackPlacementConflictHandler.CollisionResolution.UNDER
                        : TrackPlacementConflictHandler.CollisionResolution.OVER;
        int oppositeTargetY = opposite == TrackPlacementConflictHandler.CollisionResolution.OVER
                ? ctx.collision.trackY() + clearanceHeight
                : ctx.collision.trackY() - clearanceHeight;
        int oppositeYOffset = oppositeTargetY - ctx.start.getY();

        avoidanceDecision = TrackConflictResolver.tryOverUnderBezierWithMaxDistance(
                ctx.level, ctx.start, ctx.direction, oppositeYOffset, maxBezierDistance, ctx.config, excludeSegment);
        if (avoidanceDecision.isPresent() && wouldAvoidanceSucceed(ctx.level, avoidanceDecision.get(), ctx.head)) {
            return TrackPlacementConflictHandler.ConflictCheckResult.avoidanceSucceeded(avoidanceDecision.get());
        }

        // Curving away is the last plan, and its side is chosen from the collided track's
        // direction.
        boolean preferLeft = shouldPreferLeftCurve(ctx.direction, ctx.collision.trackDirection());
        Optional<PlacementDecision> curveDecision = TrackConflictResolver.tryCurveAway(
                ctx.level, ctx.start, ctx.direction, preferLeft, excludeSegment);

        if (curveDecision.isPresent() && wouldAvoidanceSucceed(ctx.level, curveDecision.get(), ctx.head)) {
            return TrackPlacementConflictHandler.ConflictCheckResult.avoidanceSucceeded(curveDecision.get());
        }

        // Heads numbered 1 and 2 are never terminated here; the caller gets a try-alternative
        // result for them instead.
        boolean isPrimaryHead = ctx.head.getHeadNumber() == 1 || ctx.head.getHeadNumber() == 2;
        if (!isPrimaryHead) {
            LOGGER.info("[TRACK STOPPED] Head {} terminated at {} dir={}: track collision, all avoidance strategies failed. Collision at {} Y={}",
                ctx.head.getHeadNumber(), ctx.start, ctx.direction,
                ctx.collision.trackPosition(), ctx.collision.trackY());
            // The wall is placed, then the head is marked complete, then its boundary claims are
            // released.
            TrackConflictResolver.placeTerminalWall(ctx.level, ctx.start, ctx.direction);
            ctx.head.markComplete();
            ConnectedBoundaryTracker.releaseClaimsForHead(ctx.level, ctx.head.getHeadId());
            return TrackPlacementConflictHandler.ConflictCheckResult.terminated();
        }

        return TrackPlacementConflictHandler.ConflictCheckResult.tryAlternative();
    }

    /**
     * A decision lacking either endpoint is accepted. Otherwise it passes only if this head could
     * claim the span from start to end.
     */
    private static boolean wouldAvoidanceSucceed(
            ServerLevel level, PlacementDecision avoidanceDecision, TrackExpansionHead head) {

        BlockPos start = avoidanceDecision.getStart();
        BlockPos end = avoidanceDecision.getEnd();

        if (start == null || end == null) {
            return true;
        }

        return ConnectedBoundaryTracker.wouldClaimSucceed(level, start, end, head.getHeadId());
    }

    /**
     * An unknown track direction prefers left for north and east heads. A known direction prefers
     * left only in these pairs: north with east track, south with west, east with south, and west
     * with north. Any other heading prefers left.
     */
    private static boolean shouldPreferLeftCurve(Direction headDirection, @Nullable Direction trackDirection) {
        if (trackDirection == null) {
            return headDirection == Direction.NORTH || headDirection == Direction.EAST;
        }

        return switch (headDirection) {
            case NORTH -> trackDirection == Direction.EAST;
            case SOUTH -> trackDirection == Direction.WEST;
            case EAST -> trackDirection == Direction.SOUTH;
            case WEST -> trackDirection == Direction.NORTH;
            default -> true;
        };
    }
}
