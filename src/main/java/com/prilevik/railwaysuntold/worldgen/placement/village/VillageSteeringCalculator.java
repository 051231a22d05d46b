/*
 * Decides how a track head should move toward a village center: a sideways Bezier shift, a
 * 45-degree diagonal entry, a full curve, a short straight, a wait for unloaded chunks, or no
 * decision (an empty Optional). trySteerTowardVillage is the entry point. It measures the unsigned
 * angle between the heading and the target, then tries the options that angle allows in a fixed
 * order, falling through when one yields nothing. Counters read from the head gate several
 * options: blocks since the last curve, blocks since the last lateral, the previous curve
 * direction and the diagonal flag. All members are static and hold no state between calls.
 */
package com.prilevik.railwaysuntold.worldgen.placement.village;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.chunk.ChunkVerificationUtil;
import com.prilevik.railwaysuntold.util.placement.SCurve45Geometry;
import com.prilevik.railwaysuntold.util.spatial.DiagonalDirection;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.head.state.CurveTrackingState;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.CreateTrackUtil;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;
import com.prilevik.railwaysuntold.worldgen.placement.decider.CurveParameterDecider;
import com.prilevik.railwaysuntold.worldgen.planner.PathPlanner;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainHeightUtil;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainScanner;
import com.prilevik.railwaysuntold.worldgen.tracking.ConnectedBoundaryTracker;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.slf4j.Logger;

/**
 * Calculates steering decisions to approach village centers.
 * Handles gentle steering, oscillation zone management, and entry point navigation.
 */
public class VillageSteeringCalculator {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Angles come from acos and so lie in 0 to 180 degrees; a target more than 155 degrees off the
     * heading gets no steering at all.
     */
    public static final double MAX_REACHABLE_ANGLE = 155.0;

    public static final double MIN_STEERING_ANGLE = 30.0;

    /**
     * With DIAGONAL_ANGLE this defines the oscillation zone of 33 to 57 degrees inclusive.
     */
    public static final double OSCILLATION_ZONE_MARGIN = 12.0;

    public static final double DIAGONAL_ANGLE = 45.0;

    /**
     * Full curves are only attempted once the target is at least 70 degrees off the heading.
     */
    public static final double MIN_CURVE_STEERING_ANGLE = 70.0;

    /**
     * Within the oscillation zone, a turn opposite to the previous curve is refused until this
     * many blocks have passed since that curve.
     */
    public static final int MIN_BLOCKS_BETWEEN_OPPOSITE_CURVES = 60;

    private static final int MAX_OSCILLATION_COOLDOWN_STRAIGHT = 20;

    private static final int MIN_FORWARD_FOR_LATERAL = 15;

    private static final double MAX_LATERAL_SHIFT_ANGLE = 60.0;

    private static final int MAX_LATERAL_OFFSET_FOR_SHIFT = 50;

    private static final int MIN_BLOCKS_BETWEEN_LATERALS = 40;

    /**
     * Ground this many blocks or more above the track counts as a high sample in
     * isTerrainMountainous.
     */
    private static final int MOUNTAIN_TERRAIN_THRESHOLD = 15;

    private static final int MIN_FORWARD_FOR_DIAGONAL = 60;

    private static final int MIN_LATERAL_FOR_DIAGONAL = 20;

    /**
     * Returns the horizontal angle in degrees between the heading's unit step and the vector to
     * the target, ignoring Y. For example, heading north (step 0,-1) with the target at dx 10, dz
     * -10 gives dot 10/14.14 = 0.707, so 45 degrees. UP or DOWN have zero X and Z steps, so they
     * always yield 90 degrees.
     */
    public static double calculateAngleToTarget(BlockPos current, Direction direction, BlockPos target) {
        double targetDx = target.getX() - current.getX();
        double targetDz = target.getZ() - current.getZ();
        double targetDist = Math.sqrt(targetDx * targetDx + targetDz * targetDz);

        // A target less than one block away counts as dead ahead, which also avoids dividing by a
        // zero distance.
        if (targetDist < 1.0) {
            return 0.0;
        }

        double currentVecX = direction.getStepX();
        double currentVecZ = direction.getStepZ();

        double dotProduct = (currentVecX * targetDx + currentVecZ * targetDz) / targetDist;
        // Clamping keeps floating-point rounding from pushing the value outside acos's domain,
        // which would return NaN.
        dotProduct = Math.max(-1.0, Math.min(1.0, dotProduct));

        return Math.toDegrees(Math.acos(dotProduct));
    }

    public static boolean isTargetReachable(BlockPos current, Direction direction, BlockPos target) {
        double angle = calculateAngleToTarget(current, direction, target);
        return angle <= MAX_REACHABLE_ANGLE;
    }

    public static boolean isOscillationRisk(TrackExpansionHead head, int proposedTurnDir, double angleToTarget) {
        if (proposedTurnDir == 0) return false;

        // Inclusive range check against 33 and 57 degrees; angles outside it never count as a
        // risk.
        boolean inOscillationZone = angleToTarget >= DIAGONAL_ANGLE - OSCILLATION_ZONE_MARGIN &&
                                    angleToTarget <= DIAGONAL_ANGLE + OSCILLATION_ZONE_MARGIN;
        if (!inOscillationZone) return false;

        CurveTrackingState.CurveDirection prevCurve = head.getPreviousCurveDirection();
        if (prevCurve == CurveTrackingState.CurveDirection.NONE) return false;

        // A negative turn direction is read as left, matching CurveDirection.LEFT for the
        // comparison.
        boolean proposedLeft = proposedTurnDir < 0;
        boolean prevWasLeft = prevCurve == CurveTrackingState.CurveDirection.LEFT;
        boolean isOppositeDirection = proposedLeft != prevWasLeft;

        return isOppositeDirection && head.getBlocksSinceLastCurve() < MIN_BLOCKS_BETWEEN_OPPOSITE_CURVES;
    }

    /**
     * Builds a Bezier segment that runs straight ahead for up to 128 blocks and ends shifted
     * sideways toward the target, with its height clamped to the configured slope. Returns empty
     * when laterals are disabled, the target is under 15 blocks ahead, it lies exactly on the
     * heading line, or the resulting shift is under 2 blocks.
     */
    public static Optional<PlacementDecision> tryLateralShift(BlockPos current, Direction direction,
                                                               BlockPos target, TerrainScanner.TerrainScan scan,
                                                               ServerLevel level, int availableLookahead) {
        if (!RailwaysUntoldConfig.areLateralsEnabled()) {
            return Optional.empty();
        }

        int lateralOffset = PathPlanner.calculateLateralOffset(current, direction, target);
        int forwardDist = PathPlanner.calculateForwardDistance(current, direction, target);
        int maxLateralOffset = RailwaysUntoldConfig.getLateralOffset();

        if (forwardDist < MIN_FORWARD_FOR_LATERAL || lateralOffset == 0) {
            return Optional.empty();
        }

        // The segment never exceeds the forward distance, the caller's lookahead, or 128 blocks.
        int segmentLength = Math.min(forwardDist, Math.min(availableLookahead, 128));
        int appliedLateralShift;

        if (Math.abs(lateralOffset) <= maxLateralOffset) {
            appliedLateralShift = lateralOffset;
        } else {
            appliedLateralShift = lateralOffset > 0 ? maxLateralOffset : -maxLateralOffset;
            if (segmentLength < forwardDist) {
                // For segments of 20 blocks or more the factor is exactly 1. Shorter segments
                // shrink the shift: with a max offset of 8 and a 10-block segment, 8 * 10 / 20 =
                // 4.
                appliedLateralShift = appliedLateralShift * segmentLength / Math.max(segmentLength, 20);
            }
        }

        if (Math.abs(appliedLateralShift) < 2) {
            return Optional.empty();
        }

        BlockPos shiftedEndHorizontal = current.relative(direction, segmentLength);
        // A positive offset shifts clockwise from the heading, a negative one counter-clockwise.
        Direction lateralDir = appliedLateralShift > 0 ? direction.getClockWise() : direction.getCounterClockWise();
        shiftedEndHorizontal = shiftedEndHorizontal.relative(lateralDir, Math.abs(appliedLateralShift));

        // Clamp the elevation change to the configured slope over the segment
        int groundAtEnd = TerrainHeightUtil.getGroundLevel(level, shiftedEndHorizontal);
        int terrainElevation = groundAtEnd - current.getY();
        double maxSlope = RailwaysUntoldConfig.getMaxSlopeRatio();
        // Two blocks of the segment are excluded from the slope budget. For example, a 40-block
        // segment at slope 0.25 allows 38 * 0.25 = 9.5, truncated to 9, so ground 15 blocks higher
        // is clamped to +9.
        int effectiveLength = Math.max(1, segmentLength - 2);
        int maxChange = (int)(effectiveLength * maxSlope);
        terrainElevation = Math.max(-maxChange, Math.min(maxChange, terrainElevation));

        BlockPos shiftedEnd = shiftedEndHorizontal.atY(current.getY() + terrainElevation);

        return Optional.of(PlacementDecision.bezier(current, shiftedEnd, segmentLength, terrainElevation, direction, scan));
    }

    public static Optional<PlacementDecision> trySteerTowardVillage(TrackExpansionHead head,
                                                                     BlockPos current, Direction direction,
                                                                     BlockPos villageCenter, TerrainScanner.TerrainScan scan,
                                                                     ServerLevel level, int availableLookahead) {
        return trySteerTowardVillage(head, current, direction, villageCenter, scan, level, availableLookahead, null);
    }

    /**
     * The optional village bounds are only used to reject a curve whose chord would pass through
     * the village.
     */
    public static Optional<PlacementDecision> trySteerTowardVillage(TrackExpansionHead head,
                                                                     BlockPos current, Direction direction,
                                                                     BlockPos villageCenter, TerrainScanner.TerrainScan scan,
                                                                     ServerLevel level, int availableLookahead,
                                                                     @Nullable BoundingBox villageBounds) {
        // A null scan skips the mountain check; in steep terrain this method offers no steering at
        // all.
        if (scan != null && isTerrainMountainous(scan, current.getY())) {
            return Optional.empty();
        }

        double angleToTarget = calculateAngleToTarget(current, direction, villageCenter);

        if (angleToTarget > MAX_REACHABLE_ANGLE) {
            LOGGER.debug("[VILLAGE-APPROACH] Target at {} is {}° off heading - beyond reachable angle ({}°)",
                    villageCenter.toShortString(),
                    String.format("%.1f", angleToTarget),
                    MAX_REACHABLE_ANGLE);
            return Optional.empty();
        }

        // Under 30 degrees the only option is a lateral shift; if one is allowed but produces
        // nothing, the method gives up rather than trying a diagonal or curve. If no lateral is
        // allowed, it falls through to the checks below.
        if (angleToTarget < MIN_STEERING_ANGLE) {
            int lateralOffset = Math.abs(PathPlanner.calculateLateralOffset(current, direction, villageCenter));
            int blocksSinceLateral = head.getBlocksSinceLastLateral();
            // A lateral is allowed when the sideways offset is at most 50 blocks, or when at least
            // 40 blocks have passed since the last lateral.
            boolean canUseLateral = lateralOffset <= MAX_LATERAL_OFFSET_FOR_SHIFT || blocksSinceLateral >= MIN_BLOCKS_BETWEEN_LATERALS;

            if (canUseLateral) {
                Optional<PlacementDecision> lateral = tryLateralShift(current, direction, villageCenter, scan, level, availableLookahead);
                if (lateral.isPresent()) return lateral;
                return Optional.empty();
            }
        }

        if (angleToTarget <= MAX_LATERAL_SHIFT_ANGLE) {
            // The 33-degree bound matches the lower edge of the oscillation zone. A diagonal entry
            // is only tried when the head is not already diagonal.
            boolean inDiagonalZone = angleToTarget >= (DIAGONAL_ANGLE - 12.0);
            if (inDiagonalZone && !head.isDiagonal()) {
                Optional<PlacementDecision> diagonal = tryDiagonalEntry(head, current, direction, villageCenter, scan, level);
                if (diagonal.isPresent()) {
                    return diagonal;
                }
            }

            // Below 33 degrees the diagonal is skipped and a lateral shift is tried, under the
            // same offset and spacing rule as above.
            if (!inDiagonalZone) {
                int lateralOffset = Math.abs(PathPlanner.calculateLateralOffset(current, direction, villageCenter));
                int blocksSinceLateral = head.getBlocksSinceLastLateral();
                boolean canUseLateral = lateralOffset <= MAX_LATERAL_OFFSET_FOR_SHIFT || blocksSinceLateral >= MIN_BLOCKS_BETWEEN_LATERALS;

                if (canUseLateral) {
                    Optional<PlacementDecision> lateral = tryLateralShift(current, direction, villageCenter, scan, level, availableLookahead);
                    if (lateral.isPresent()) return lateral;
                }
            }
        }

        // Targets between 60 and 70 degrees, and those under 60 where no lateral or diagonal
        // succeeded, get no decision.
        if (angleToTarget < MIN_CURVE_STEERING_ANGLE) {
            return Optional.empty();
        }

        int proposedTurnDir = VillageApproachValidator.calculateTurnDirection(current, direction, villageCenter);

        if (isOscillationRisk(head, proposedTurnDir, angleToTarget)) {
            int blocksRemaining = MIN_BLOCKS_BETWEEN_OPPOSITE_CURVES - head.getBlocksSinceLastCurve();
            return Optional.of(PlacementDecision.straight(current, Math.min(blocksRemaining, MAX_OSCILLATION_COOLDOWN_STRAIGHT)));
        }

        if (proposedTurnDir != 0) {
            boolean turnLeft = proposedTurnDir < 0;
            int radius = RailwaysUntoldConfig.getMaxCurveRadius();
            // A curve whose chunks are not loaded yet waits for them (they reach beside the loaded corridor).
            Set<ChunkPos> unloaded = CurveParameterDecider.unloadedChunks(level,
                CurveParameterDecider.createWithExactRadius(current, direction, radius, turnLeft, 0));
            // The probe curve uses the flat exact-radius parameters, so the chunk check covers the
            // horizontal footprint only.
            if (!unloaded.isEmpty()) {
                return Optional.of(PlacementDecision.deferForChunks(unloaded));
            }
            CurveParameterDecider.CurveParameters curveParams;

            // With banking enabled, the ground height at the flat 90-degree curve endpoint is
            // paired with the village center's X and Z to form the elevation target.
            if (RailwaysUntoldConfig.areBankingCurvesEnabled()) {
                BlockPos flatEnd = CreateTrackUtil.calculateCurveEndpoint(current, direction, turnLeft, 90, radius, 0);
                int groundAtEnd = TerrainHeightUtil.getGroundLevel(level, flatEnd);

                BlockPos terrainTarget = new BlockPos(villageCenter.getX(), groundAtEnd, villageCenter.getZ());
                curveParams = CurveParameterDecider.createWithElevationTowardTarget(level, current, direction, radius, turnLeft, terrainTarget, false);
            } else {
                curveParams = CurveParameterDecider.createWithExactRadius(current, direction, radius, turnLeft, 0);
            }

            // Both null parameters and a failed validation fall through to an empty result.
            if (curveParams != null && CurveParameterDecider.validateCurve(level, curveParams, true)) {
                // Only the straight chord from start to curve end is tested against the village
                // box, not the arc itself.
                if (villageBounds != null && curvePathIntersectsBox(current, curveParams.end, villageBounds)) {
                    return Optional.empty();
                }
                return Optional.of(PlacementDecision.curve(curveParams, scan));
            }
        }

        return Optional.empty();
    }

    // Samples points along the straight line from start to end and checks them against the box
    private static boolean curvePathIntersectsBox(BlockPos start, BlockPos end, BoundingBox box) {
        // Eleven points are sampled, including both endpoints, with coordinates truncated toward
        // zero.
        int samples = 10;
        for (int i = 0; i <= samples; i++) {
            double t = (double) i / samples;
            int x = (int)(start.getX() + (end.getX() - start.getX()) * t);
            int z = (int)(start.getZ() + (end.getZ() - start.getZ()) * t);
            int y = (int)(start.getY() + (end.getY() - start.getY()) * t);
            if (box.isInside(x, y, z)) return true;
        }
        return false;
    }

    /**
     * Starts a 45-degree turn onto a diagonal at the configured maximum curve radius. It needs the
     * target at least 60 blocks ahead and at least 20 blocks to the side, and at least 10 blocks
     * since the last curve.
     */
    public static Optional<PlacementDecision> tryDiagonalEntry(TrackExpansionHead head,
                                                                  BlockPos current, Direction direction,
                                                                  BlockPos target, TerrainScanner.TerrainScan scan,
                                                                  ServerLevel level) {
        int lateralOffset = PathPlanner.calculateLateralOffset(current, direction, target);
        int forwardDist = PathPlanner.calculateForwardDistance(current, direction, target);

        if (forwardDist < MIN_FORWARD_FOR_DIAGONAL || Math.abs(lateralOffset) < MIN_LATERAL_FOR_DIAGONAL) {
            return Optional.empty();
        }

        if (head.getBlocksSinceLastCurve() < 10) {
            return Optional.empty();
        }

        // The turn goes toward the side the target lies on; a negative lateral offset means left.
        boolean shiftLeft = lateralOffset < 0;

        DiagonalDirection diagonal = DiagonalDirection.from45Turn(direction, shiftLeft);

        int entryRadius = RailwaysUntoldConfig.getMaxCurveRadius();

        // Ground is sampled one radius straight ahead of the current position, not at the curve
        // end itself.
        int groundAhead = TerrainHeightUtil.getGroundLevel(level, current.relative(direction, entryRadius));
        int elevationChange = groundAhead - current.getY();
        double maxSlope = RailwaysUntoldConfig.getMaxSlopeRatio();
        // A 45-degree arc has length r * pi / 4. For example, radius 64 gives 50, an effective 48,
        // and at slope 0.25 a limit of 12 blocks up or down.
        int arcLength = Math.max(1, (int)(entryRadius * Math.PI / 4));
        int effectiveArc = Math.max(1, arcLength - 2);
        int maxChange = (int)(effectiveArc * maxSlope);
        elevationChange = Math.max(-maxChange, Math.min(maxChange, elevationChange));

        BlockPos curveEnd = SCurve45Geometry.calculateFirstCurveEnd(
            current, direction, shiftLeft, entryRadius, elevationChange);

        // The chunks spanning the first curve of the S-curve must be loaded; otherwise the head
        // waits for exactly those chunks.
        if (!ChunkVerificationUtil.areBoundingBoxChunksLoaded(level, current, curveEnd)) {
            return Optional.of(PlacementDecision.deferForChunks(
                ConnectedBoundaryTracker.getChunksSpannedBySegment(current, curveEnd)));
        }

        return Optional.of(PlacementDecision.diagonalEntry(current, direction, diagonal, entryRadius, elevationChange, scan));
    }

    /**
     * Counts how many of the first 25 height samples lie at least 15 blocks above the track, and
     * reports mountainous when 60 percent or more do. For example, a full 25-sample window needs
     * 15 high samples. A null or empty profile is never mountainous.
     */
    private static boolean isTerrainMountainous(TerrainScanner.TerrainScan scan, int trackY) {
        int[] heights = scan.getHeightProfile();
        if (heights == null || heights.length == 0) return false;

        int sampleEnd = Math.min(heights.length, 25);
        int aboveCount = 0;

        for (int i = 0; i < sampleEnd; i++) {
            if (heights[i] - trackY >= MOUNTAIN_TERRAIN_THRESHOLD) {
                aboveCount++;
            }
        }

        return aboveCount >= sampleEnd * 0.6;
    }
}
