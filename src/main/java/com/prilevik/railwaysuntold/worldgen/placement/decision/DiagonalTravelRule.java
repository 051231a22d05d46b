package com.prilevik.railwaysuntold.worldgen.placement.decision;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.core.TrackLogger;
import com.prilevik.railwaysuntold.util.spatial.DiagonalDirection;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;
import com.prilevik.railwaysuntold.worldgen.placement.analyzer.CrossingDetectionService;
import com.prilevik.railwaysuntold.worldgen.placement.constraint.AvoidanceConstraintService;
import com.prilevik.railwaysuntold.worldgen.planner.PathPlanner;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainHeightUtil;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainScanner;
import com.prilevik.railwaysuntold.worldgen.tracking.BoundarySegmentData;
import com.prilevik.railwaysuntold.worldgen.tracking.ConnectedBoundaryTracker;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * Handles the case where the head is currently traveling diagonally (45° to parent).
 * Generates diagonal segments of up to 20 blocks while the target is laterally offset
 * substantially from the diagonal corridor and still far ahead.
 *
 * <p>Exit is lateral-proximity driven: the target's lateral offset (perpendicular
 * distance to the diagonal corridor) and forward distance (projection along the
 * diagonal) are checked. The head stays diagonal only while the lateral offset
 * exceeds EXIT_LATERAL_THRESHOLD and the forward distance is at least
 * MIN_FORWARD_FOR_EXIT; otherwise, or without any target, it exits to cardinal.
 *
 * Priority 10.
 */
public class DiagonalTravelRule implements PlacementRule {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Maximum diagonal segment length (20 blocks) */
    private static final int MAX_DIAGONAL_SEGMENT_LENGTH = 20;

    /** Minimum diagonal segment length */
    private static final int MIN_DIAGONAL_SEGMENT_LENGTH = 4;

    /** Perpendicular distance threshold: target must be more than this many blocks off the
     *  current diagonal corridor to justify staying diagonal. */
    private static final int EXIT_LATERAL_THRESHOLD = 9;

    /** Minimum forward projection the target must be along the diagonal to stay diagonal.
     *  Below this, the head exits diagonal regardless of lateral offset. */
    private static final int MIN_FORWARD_FOR_EXIT = 170;

    @Override
    public Optional<PlacementDecision> decide(DeciderContext context) {
        TrackExpansionHead head = context.head();

        // Only handle if currently traveling diagonally
        if (!head.isDiagonal()) {
            return Optional.empty();
        }

        DiagonalDirection diagonal = head.getDiagonalHeading();
        // The cardinal direction serves both as the axis for the lateral and forward measurements
        // and as the heading the head exits to.
        Direction exitCardinal = context.direction();

        // Check exit criterion — lateral-proximity based
        BlockPos target = getActiveTarget(head);
        // With no village or custom target there is nothing to steer towards, so the head always
        // exits diagonal.
        if (target == null) {
            // No target = exit immediately (continuing diagonal is pointless)
            LOGGER.debug("[DIAGONAL] No target while diagonal, exiting immediately");
            return Optional.of(createDiagonalExit(context, diagonal, exitCardinal));
        }

        // Calculate target's lateral and forward positions relative to diagonal corridor
        int lateralOffset = PathPlanner.calculateLateralOffset(context.start(), exitCardinal, target);
        // Both tests must pass: a target 200 blocks off the corridor but only 150 ahead still
        // exits, because 150 is below 170.
        int forwardDist = PathPlanner.calculateForwardDistance(context.start(), exitCardinal, target);

        // Continue diagonal generation only while the target is both well off the corridor
        // laterally and still far enough ahead.
        if (Math.abs(lateralOffset) > EXIT_LATERAL_THRESHOLD
                && forwardDist >= MIN_FORWARD_FOR_EXIT) {
            // Safety check: Are we about to hit an obstacle or collide with existing track?
            // If so, exit diagonal immediately
            if (AvoidanceConstraintService.detectsObstacle(head, context.start(), diagonal, exitCardinal, context.level())) {
                TrackLogger.info("[DIAGONAL] Obstacle detected ahead, exiting diagonal mode at {}", context.start());
                return Optional.of(createDiagonalExit(context, diagonal, exitCardinal));
            }

            // Scan and generate
            TerrainScanner.TerrainScan scan = TerrainScanner.scanAheadDiagonal(
                context.level(), context.start(), diagonal, MAX_DIAGONAL_SEGMENT_LENGTH, context.config());

            if (scan == null) {
                // A missing scan defers instead of exiting, so the head stays diagonal and the
                // decision is made again later.
                return Optional.of(PlacementDecision.defer());
            }

            // Determine segment length (may be shorter than 20 blocks if terrain changes)
            int segmentLength = calculateDiagonalSegmentLength(scan, context.start());

            // Calculate elevation change for the diagonal segment
            int elevationChange = calculateDiagonalElevation(scan, segmentLength, context.start());

            // Collision check: would this diagonal segment intersect with existing track?
            BlockPos proposedEnd = context.start().offset(
                diagonal.getStepX() * segmentLength,
                elevationChange,
                diagonal.getStepZ() * segmentLength
            );

            if (hasTrackCollision(context.level(), context.start(), proposedEnd, exitCardinal, head)) {
                TrackLogger.info("[DIAGONAL] Collision detected ahead, exiting diagonal mode at {}", context.start());
                return Optional.of(createDiagonalExit(context, diagonal, exitCardinal));
            }

            LOGGER.debug("[DIAGONAL] Continuing: segment={}, elev={}, lateral={}, forward={}",
                segmentLength, elevationChange, lateralOffset, forwardDist);

            return Optional.of(PlacementDecision.diagonalStraight(
                context.start(), diagonal, segmentLength, elevationChange, scan));
        }

        // Exit condition: target is close to the corridor laterally or close in forward distance.
        // Exit to cardinal.
        LOGGER.debug("[DIAGONAL] Exit condition met: lateral={}, forward={}", lateralOffset, forwardDist);
        return Optional.of(createDiagonalExit(context, diagonal, exitCardinal));
    }

    /**
     * Gets the active target position (village approach waypoint > village station > custom target).
     */
    private BlockPos getActiveTarget(TrackExpansionHead head) {
        // A village target takes precedence over a custom target when both are set.
        if (head.getVillageState().hasTargetVillage()) {
            BlockPos approachWaypoint = head.getVillageState().getApproachWaypoint();
            if (approachWaypoint != null) {
                return approachWaypoint;
            }
            // Fallback to stationTarget if waypoint not yet set
            return head.getVillageState().getStationTarget();
        }
        if (head.hasCustomTarget()) {
            return head.getCustomTargetState().getTargetPos();
        }
        return null;
    }

    /**
     * Creates a diagonal exit decision (45° to cardinal transition).
     */
    private PlacementDecision createDiagonalExit(DeciderContext context, DiagonalDirection diagonal, Direction exitCardinal) {
        int radius = RailwaysUntoldConfig.getMaxCurveRadius();

        // Look at actual terrain for where we need to go
        BlockPos aheadPos = context.start().relative(exitCardinal, radius);
        int targetY = TerrainHeightUtil.getGroundLevel(context.level(), aheadPos);
        int elevationChange = targetY - context.start().getY();

        // Clamp to max slope based on diagonal arc length
        double maxSlope = RailwaysUntoldConfig.getMaxSlopeRatio();
        // The arc length is a quarter circle of the radius. For example, radius 16 gives an arc of
        // 12, an effective arc of 10, and with slope 0.5 the elevation is limited to ±5. When the
        // effective arc is 1 and the slope is below 1, the exit is forced flat.
        int arcLength = Math.max(1, (int)(radius * Math.PI / 4));
        int effectiveArc = Math.max(1, arcLength - 2);
        int maxElevation = (int)(effectiveArc * maxSlope);
        elevationChange = Math.max(-maxElevation, Math.min(maxElevation, elevationChange));

        return PlacementDecision.diagonalExit(context.start(), diagonal, exitCardinal, radius, elevationChange, context.scan());
    }

    /**
     * Calculates how long a diagonal segment should be (up to 20 blocks).
     * Considers: terrain changes, max slope constraints, and small oscillations.
     * Only breaks on significant slope changes to prevent flipping during 45° diagonal.
     */
    private int calculateDiagonalSegmentLength(TerrainScanner.TerrainScan scan, BlockPos start) {
        int[] heightProfile = scan.getHeightProfile();
        int startY = start.getY();
        double maxSlope = RailwaysUntoldConfig.getMaxSlopeRatio();

        int maxLen = Math.min(heightProfile.length, MAX_DIAGONAL_SEGMENT_LENGTH);
        int length = maxLen;

        // Check for severe slope changes only
        // During diagonals, small oscillations are unavoidable - accept them
        int maxHeightDiff = 5;  // Allow up to 5 blocks deviation from max slope

        // Calculate overall terrain trend to identify valid oscillations
        // If terrain consistently trends one direction, that's valid for ramping
        int firstHeight = heightProfile[0];
        int lastHeight = heightProfile[Math.min(maxLen - 1, heightProfile.length - 1)];
        int overallTrend = lastHeight - firstHeight;

        for (int i = 0; i < maxLen; i++) {
            int terrainY = heightProfile[i];
            // The sign of the terrain offset picks the ramp direction. With slope 0.5, terrain
            // above the start at i=3 expects startY+2 (four steps out). Terrain level with the
            // start expects startY.
            int expectedY = startY + (int) Math.round((i + 1) * maxSlope * Math.signum(terrainY - startY));
            int yDiff = Math.abs(terrainY - expectedY);

            // Deviation from max slope is only accepted if it follows the overall trend
            if (yDiff > maxHeightDiff) {
                // A deviation of more than 5 blocks ends the segment only when the terrain nearby
                // runs against the overall trend.
                boolean consistentSlope = isConsistentSlope(heightProfile, i, maxLen, overallTrend);

                if (!consistentSlope) {
                    // Stop here to avoid dramatic slope change
                    length = Math.max(MIN_DIAGONAL_SEGMENT_LENGTH, i);
                    break;
                }
            }
        }

        // This also returns 4 when the profile has fewer samples. The elevation calculation then
        // uses the last available sample.
        return Math.max(MIN_DIAGONAL_SEGMENT_LENGTH, length);
    }

    /**
     * Checks if a height change is consistent with the overall slope trend:
     * no step of 2 or more against the trend within two samples of the current index.
     */
    private boolean isConsistentSlope(int[] heightProfile, int currentIdx, int maxLen, int overallTrend) {
        // With flat overall terrain, any deviation of more than 5 blocks ends the segment.
        if (overallTrend == 0) {
            return false; // No overall trend - any oscillation is suspicious
        }

        // Count steps in the window that go against the trend
        int reversals = 0;
        int lookBack = Math.max(0, currentIdx - 2);
        // The window is i-2..i+2, clipped to the profile, and it compares up to four adjacent
        // pairs. A 1-block step against the trend is tolerated; a 2-block step is not.
        int lookAhead = Math.min(maxLen - 1, currentIdx + 2);

        for (int j = lookBack; j < lookAhead; j++) {
            int localDiff = heightProfile[j + 1] - heightProfile[j];
            if (overallTrend < 0 && localDiff >= 2) {
                reversals++;
            } else if (overallTrend > 0 && localDiff <= -2) {
                reversals++;
            }
        }

        return reversals == 0;
    }

    /**
     * Calculates elevation change for the diagonal segment from the terrain height
     * at the segment end, clamped to max slope.
     */
    private int calculateDiagonalElevation(TerrainScanner.TerrainScan scan, int segmentLength, BlockPos start) {
        int[] heightProfile = scan.getHeightProfile();
        if (segmentLength <= 0 || heightProfile.length == 0) {
            return 0;
        }

        // Just use the terrain height at the segment end
        int targetIdx = Math.min(segmentLength - 1, heightProfile.length - 1);
        int targetY = heightProfile[targetIdx];
        int elevationChange = targetY - start.getY();

        // Clamp to max slope
        double maxSlope = RailwaysUntoldConfig.getMaxSlopeRatio();
        // For example, length 20 with slope 0.5 allows 18*0.5 = 9 blocks up or down.
        int effectiveLength = Math.max(1, segmentLength - 2);
        int maxElevation = (int)(effectiveLength * maxSlope);
        return Math.max(-maxElevation, Math.min(maxElevation, elevationChange));
    }

    /**
     * Checks if a proposed diagonal segment would intersect with existing track.
     * Uses CrossingDetectionService for the intersection test.
     *
     * @return true if collision detected, false if safe to continue
     */
    private boolean hasTrackCollision(
            ServerLevel level,
            BlockPos start,
            BlockPos end,
            Direction direction,
            TrackExpansionHead head) {

        // Get affected chunks for spatial lookup
        Set<ChunkPos> affectedChunks = ConnectedBoundaryTracker.getChunksSpannedBySegment(start, end);

        for (ChunkPos chunk : affectedChunks) {
            List<BoundarySegmentData.ConnectedSegment> segmentsInChunk =
                ConnectedBoundaryTracker.getSegmentsInChunk(level, chunk);

            for (BoundarySegmentData.ConnectedSegment existingSegment : segmentsInChunk) {
                // Skip our own head's previous segments
                if (existingSegment.headId != null && existingSegment.headId.equals(head.getHeadId())) {
                    continue;
                }

                // Check if proposed diagonal segment would intersect
                CrossingDetectionService.CrossingInfo collision =
                    CrossingDetectionService.checkSegmentIntersection(start, end, direction, existingSegment);

                if (collision != null) {
                    LOGGER.debug("[DIAGONAL] Collision with existing segment {} -> {} at {}",
                        existingSegment.start, existingSegment.end, collision.crossingPoint());
                    // The check stops at the first intersection found; remaining segments and
                    // chunks are not examined.
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public String getName() {
        return "DiagonalTravel";
    }

    @Override
    public int getPriority() {
        return 10;
    }
}
