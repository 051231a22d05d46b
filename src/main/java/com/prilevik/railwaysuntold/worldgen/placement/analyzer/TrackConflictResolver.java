package com.prilevik.railwaysuntold.worldgen.placement.analyzer;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.block.ChunkSafeBlockAccess;
import com.prilevik.railwaysuntold.util.track.SlopeValidator;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;
import com.prilevik.railwaysuntold.worldgen.placement.decider.CurveParameterDecider;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainScanner;
import com.prilevik.railwaysuntold.worldgen.tracking.BoundarySegmentData;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.slf4j.Logger;

/**
 * Conflict resolution helpers for track collision handling.
 *
 * Resolution strategies offered:
 * - Crossing approach: Bezier that reaches the crossing's Y level before the crossing
 * - Over/under Bezier: Bezier ending at a Y offset within a maximum distance
 * - Curve away: curve to the left or right around an obstacle
 * - Terminal wall: solid wall placed ahead of the end of track
 */
public class TrackConflictResolver {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Get avoidance curve radii based on configured min/max values.
     * Returns a new array computed from the current config.
     */
    private static int[] getAvoidanceCurveRadii() {
        int min = RailwaysUntoldConfig.getMinCurveRadius();
        int max = RailwaysUntoldConfig.getMaxCurveRadius();
        // Create 5 radii: min, and 4 evenly-spaced values up to max
        int step = Math.max(0, (max - min) / 4);
        return new int[]{min, min + step, min + step * 2, min + step * 3, max};
    }

    // Standard Bezier distances to try when finding valid elevation changes
    private static final int[] STANDARD_BEZIER_DISTANCES = {8, 10, 12, 14, 16, 20, 24, 28};
    /**
     * Starts with the same values as STANDARD_BEZIER_DISTANCES and continues to 60. It is used
     * only when the elevation change exceeds 5.
     */
    private static final int[] EXTENDED_BEZIER_DISTANCES = {8, 10, 12, 14, 16, 20, 24, 28, 32, 36, 40, 44, 48, 52, 56, 60};

    // ==================== Resolution Strategy Detection ====================

    /**
     * Check if a segment is a straight (non-curved) segment.
     * Straight segments have the same Y at both ends and a dominant X or Z axis.
     *
     * @param segment The segment to check
     * @return true if this is a straight segment
     */
    public static boolean isSegmentStraight(BoundarySegmentData.ConnectedSegment segment) {
        boolean sameYLevel = segment.start.getY() == segment.end.getY();
        int dx = Math.abs(segment.end.getX() - segment.start.getX());
        int dz = Math.abs(segment.end.getZ() - segment.start.getZ());

        // Curved segments have both X and Z changes significant
        boolean singleAxis = (dx < 5 && dz > 10) || (dz < 5 && dx > 10);

        return sameYLevel && singleAxis;
    }

    // ==================== Bezier Endpoint Calculation ====================

    /**
     * Create a Bezier endpoint with the specified Y level.
     * Takes X/Z from the horizontal position.
     *
     * @param endHorizontal The position after moving horizontally (used for X/Z)
     * @param yLevel The Y level to use for the endpoint
     * @return The corrected Bezier endpoint
     */
    private static BlockPos createBezierEndpoint(BlockPos endHorizontal, int yLevel) {
        return new BlockPos(
            endHorizontal.getX(),
            yLevel,
            endHorizontal.getZ()
        );
    }

    // ==================== Crossing Approach Resolution ====================

    /**
     * Try to create a Bezier that approaches a crossing at the target Y level.
     *
     * Creates an elevation change that reaches the target Y level
     * before the crossing point.
     *
     * @param level The server level
     * @param start Starting position (at current Y level)
     * @param direction Direction to curve toward the crossing
     * @param targetY Y level of the crossing (where we need to arrive)
     * @param distanceToCrossing Distance from start to the crossing point
     * @param config Track configuration
     * @return Optional PlacementDecision if a valid approach can be created
     */
    public static Optional<PlacementDecision> createCrossingApproach(
            ServerLevel level,
            BlockPos start,
            Direction direction,
            int targetY,
            int distanceToCrossing,
            RailwaysUntoldConfig config) {
        return createCrossingApproach(level, start, direction, targetY, distanceToCrossing, config, null);
    }

    /**
     * Try to create a Bezier that approaches a crossing at the target Y level,
     * excluding a specific segment from conflict detection.
     *
     * @param level The server level
     * @param start Starting position (at current Y level)
     * @param direction Direction to curve toward the crossing
     * @param targetY Y level of the crossing (where we need to arrive)
     * @param distanceToCrossing Distance from start to the crossing point
     * @param config Track configuration
     * @param excludeSegment Segment to exclude from conflict detection (can be null)
     * @return Optional PlacementDecision if a valid approach can be created
     */
    public static Optional<PlacementDecision> createCrossingApproach(
            ServerLevel level,
            BlockPos start,
            Direction direction,
            int targetY,
            int distanceToCrossing,
            RailwaysUntoldConfig config,
            @Nullable BoundarySegmentData.ConnectedSegment excludeSegment) {

        int yDiff = targetY - start.getY();

        // If already at target Y, no elevation change needed
        if (yDiff == 0) {
            // With no height change, the Bezier runs 8 blocks past the crossing instead of
            // stopping before it.
            int bezierDistance = distanceToCrossing + 8;  // Slightly past the crossing
            BlockPos endHorizontal = start.relative(direction, bezierDistance);
            BlockPos bezierEnd = createBezierEndpoint(endHorizontal, start.getY());

            // Validate no OTHER conflicts
            BezierCrossingDetector.CrossingInfo otherConflict =
                BezierCrossingDetector.detectCrossing(level, start, bezierEnd, direction, excludeSegment);
            // A conflict within distanceToCrossing + 2 (Manhattan, Y included) of start is taken
            // to be the intended crossing and tolerated. Example: distance 10 accepts a conflict
            // at 12 and rejects one at 13.
            if (otherConflict != null && otherConflict.crossingPoint().distManhattan(start) > distanceToCrossing + 2) {
                return Optional.empty();  // Another conflict beyond the intended crossing
            }

            TerrainScanner.TerrainScan scan =
                TerrainScanner.scanAhead(level, start, direction, bezierDistance, config);

            return Optional.of(PlacementDecision.bezier(
                start, bezierEnd, bezierDistance, 0, direction, scan));
        }

        int elevationChange = Math.abs(yDiff);
        int minRequiredDistance = SlopeValidator.getMinimumDistance(elevationChange);

        // The Bezier must END before the crossing with at least 1 block of FLAT track
        // between the Bezier endpoint and the crossing
        int flatApproachBuffer = 1;
        // Example: a crossing 12 blocks away leaves at most 11 blocks for the slope. An elevation
        // change needing 12 is rejected.
        int maxBezierDistance = distanceToCrossing - flatApproachBuffer;

        // Can't physically align Y before reaching crossing if required distance exceeds available distance
        if (minRequiredDistance > maxBezierDistance) {
            LOGGER.warn("[CROSSING-APPROACH] Can't align Y before crossing: need {} blocks for elevation {}, but only {} available (distance={}, buffer={})",
                minRequiredDistance, elevationChange, maxBezierDistance, distanceToCrossing, flatApproachBuffer);
            return Optional.empty();
        }

        // Try distances from minimum to maximum, picking the first valid one
        for (int distance = minRequiredDistance; distance <= maxBezierDistance; distance++) {
            if (SlopeValidator.isValidSlope(distance, elevationChange)) {
                BlockPos endHorizontal = start.relative(direction, distance);
                BlockPos potentialEnd = createBezierEndpoint(endHorizontal, targetY);

                // Validate for conflicts (excluding the excluded segment)
                BezierCrossingDetector.CrossingInfo otherConflict =
                    BezierCrossingDetector.detectCrossing(level, start, potentialEnd, direction, excludeSegment);
                if (otherConflict == null) {
                    TerrainScanner.TerrainScan scan =
                        TerrainScanner.scanAhead(level, start, direction, distance, config);
                    return Optional.of(PlacementDecision.bezier(
                        start, potentialEnd, distance, elevationChange, direction, scan));
                }
            }
        }

        // Couldn't find any valid distance
        return Optional.empty();
    }

    // ==================== Over/Under Bezier Resolution ====================

    /**
     * Try over/under Bezier with a maximum distance constraint.
     *
     * @param level The server level
     * @param start Starting position
     * @param direction Direction of travel
     * @param yOffset Y offset for the bezier endpoint (+ve for over, -ve for under)
     * @param maxDistance Maximum allowed distance (e.g., distance to crossing)
     * @param config Track configuration
     * @return Optional PlacementDecision if one can be created within constraints
     */
    public static Optional<PlacementDecision> tryOverUnderBezierWithMaxDistance(
            ServerLevel level,
            BlockPos start,
            Direction direction,
            int yOffset,
            int maxDistance,
            RailwaysUntoldConfig config) {
        return tryOverUnderBezierWithMaxDistance(level, start, direction, yOffset, maxDistance, config, null);
    }

    /**
     * Try over/under Bezier with a maximum distance constraint, excluding a specific segment.
     *
     * @param level The server level
     * @param start Starting position
     * @param direction Direction of travel
     * @param yOffset Y offset for the bezier endpoint (+ve for over, -ve for under)
     * @param maxDistance Maximum allowed distance (e.g., distance to crossing)
     * @param config Track configuration
     * @param excludeSegment Segment to exclude from conflict detection (can be null)
     * @return Optional PlacementDecision if one can be created within constraints
     */
    public static Optional<PlacementDecision> tryOverUnderBezierWithMaxDistance(
            ServerLevel level,
            BlockPos start,
            Direction direction,
            int yOffset,
            int maxDistance,
            RailwaysUntoldConfig config,
            @Nullable BoundarySegmentData.ConnectedSegment excludeSegment) {

        int elevationChange = Math.abs(yOffset);
        int minRequiredDistance = SlopeValidator.getMinimumDistance(elevationChange);

        // Can't physically reach the required Y within the available distance
        if (minRequiredDistance > maxDistance) {
            return Optional.empty();
        }

        // Try distances in order of preference, but only within the max distance
        int[] distancesToTry = elevationChange > 5 ? EXTENDED_BEZIER_DISTANCES : STANDARD_BEZIER_DISTANCES;

        for (int distance : distancesToTry) {
            if (distance >= minRequiredDistance && distance <= maxDistance &&
                SlopeValidator.isValidSlope(distance, elevationChange)) {

                BlockPos endHorizontal = start.relative(direction, distance);
                // The endpoint uses the signed offset, while slope checks use its absolute value.
                // The same distance therefore serves both over and under.
                BlockPos potentialEnd = createBezierEndpoint(endHorizontal, start.getY() + yOffset);

                // Validate no conflicts (with optional exclusion)
                BezierCrossingDetector.CrossingInfo otherConflict =
                    BezierCrossingDetector.detectCrossing(level, start, potentialEnd, direction, excludeSegment);
                if (otherConflict == null) {
                    TerrainScanner.TerrainScan scan =
                        TerrainScanner.scanAhead(level, start, direction, distance, config);
                    return Optional.of(PlacementDecision.bezier(
                        start, potentialEnd, distance, elevationChange, direction, scan));
                }
            }
        }

        return Optional.empty();
    }

    // ==================== Safe Stop Resolution ====================

    /**
     * Place a terminal wall (3 blocks high) to indicate end of track.
     * Places blocks 1 block ahead of the final track position.
     *
     * @param level The server level
     * @param start Starting position
     * @param direction Direction of travel
     */
    public static void placeTerminalWall(ServerLevel level, BlockPos start, Direction direction) {
        // The wall stands one block ahead of start, at track height and two above: 9 blocks in
        // total.
        BlockPos wallPos = start.relative(direction, 1);

        // Place a 3-wide, 3-high wall as terminal indicator
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = 0; dy <= 2; dy++) {
                // The wall spans the axis across the travel direction. Travel along X puts dx on
                // Z, and travel along Z puts dx on X.
                BlockPos brickPos = wallPos.offset(direction.getAxis() == Direction.Axis.X ? 0 : dx, dy,
                                              direction.getAxis() == Direction.Axis.Z ? 0 : dx);
                ChunkSafeBlockAccess.setBlockStateNonBlocking(level, brickPos, Blocks.STONE_BRICKS.defaultBlockState(), true);
            }
        }

    }

    // ==================== Curve Away Resolution ====================

    /**
     * Try to create a curve that turns away from the original approach direction
     * to go around an obstacle, trying the preferred side first and then the other side.
     *
     * @param level The server level
     * @param start Starting position
     * @param direction Original direction of travel
     * @param preferLeft True to curve left, false to curve right
     * @return Optional PlacementDecision if a valid curve can be created
     */
    public static Optional<PlacementDecision> tryCurveAway(
            ServerLevel level,
            BlockPos start,
            Direction direction,
            boolean preferLeft) {
        return tryCurveAway(level, start, direction, preferLeft, null);
    }

    /**
     * Try to create a curve away from an obstacle, excluding a specific segment.
     *
     * @param level The server level
     * @param start Starting position
     * @param direction Original direction of travel
     * @param preferLeft True to curve left, false to curve right
     * @param excludeSegment Segment to exclude from conflict detection (can be null)
     * @return Optional PlacementDecision if a valid curve can be created
     */
    public static Optional<PlacementDecision> tryCurveAway(
            ServerLevel level,
            BlockPos start,
            Direction direction,
            boolean preferLeft,
            @Nullable BoundarySegmentData.ConnectedSegment excludeSegment) {

        // Every radius on the preferred side is tried before switching, so any valid curve on that
        // side beats all curves on the other.
        PlacementDecision result = tryOneCurveDirection(level, start, direction, preferLeft, excludeSegment);
        if (result != null) {
            return Optional.of(result);
        }

        // Try the other direction
        result = tryOneCurveDirection(level, start, direction, !preferLeft, excludeSegment);
        if (result != null) {
            return Optional.of(result);
        }

        return Optional.empty();
    }

    /**
     * Try to create a curve in a single direction, testing each avoidance radius in turn.
     *
     * @param level The server level
     * @param start Starting position
     * @param direction Original direction of travel
     * @param turnLeft True to curve left, false to curve right
     * @param excludeSegment Segment to exclude from conflict detection (can be null)
     * @return PlacementDecision if a valid curve was found, null otherwise
     */
    private static PlacementDecision tryOneCurveDirection(
            ServerLevel level,
            BlockPos start,
            Direction direction,
            boolean turnLeft,
            @Nullable BoundarySegmentData.ConnectedSegment excludeSegment) {

        // For max at or above min the radii ascend, so the tightest valid curve is chosen.
        int[] radiiToTry = getAvoidanceCurveRadii();

        for (int radius : radiiToTry) {
            // Create curve with NO additional ending movement
            CurveParameterDecider.CurveParameters params =
                CurveParameterDecider.createWithRadius(
                    level, start, direction, radius, turnLeft, 0, false);

            // A null result means no curve could be built at this radius; the next radius is
            // tried.
            if (params == null) {
                continue;
            }

            // Validate the curve for conflicts (with optional exclusion)
            boolean isValid = CurveParameterDecider.validateCurve(level, params, true, excludeSegment);

            if (isValid) {
                // Scan terrain ahead along the original direction, radius blocks far
                TerrainScanner.TerrainScan scan = TerrainScanner.scanAhead(level, start, direction, radius);

                return PlacementDecision.curve(params, scan);
            }
        }

        return null;
    }

}
