package com.prilevik.railwaysuntold.worldgen.placement.companion;

import com.prilevik.railwaysuntold.util.spatial.DirectionUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Pure geometry for the companion (second) track of a double-track line.
 *
 * <p>Stateless and level-free so it can be reasoned about and tested in
 * isolation. Convention: the companion sits to the LEFT of the travel
 * direction for initial headings SOUTH/WEST and to the RIGHT for NORTH/EAST,
 * so the offset side is stable for the entire line.
 */
public final class CompanionGeometry {

    /**
     * Minimum center-line distance between the primary and companion tracks.
     */
    public static final int MIN_SEPARATION = 5;

    private CompanionGeometry() {
    }

    /**
     * Parallel separation between the two tracks for a track of the given
     * horizontal expansion: twice the expansion, never below
     * {@link #MIN_SEPARATION}.
     */
    public static int separation(int horizontalExpansion) {
        // Twice the expansion, floored at the minimum. Expansion 2 gives max(5, 4) = 5 and
        // expansion 4 gives 8.
        return Math.max(MIN_SEPARATION, horizontalExpansion * 2);
    }

    /**
     * True when the companion is on the LEFT of the travel direction for the
     * given initial (head) direction.
     */
    public static boolean isCompanionOnLeft(Direction initialDirection) {
        // Every other heading, NORTH, EAST or a vertical one, puts the companion on the right.
        return initialDirection == Direction.SOUTH || initialDirection == Direction.WEST;
    }

    /**
     * Horizontal direction from the primary track to its companion at the start
     * of the line, perpendicular to the travel direction.
     */
    public static Direction startingOffsetDirection(Direction travelDirection) {
        // Ignores the initial direction and looks only at the travel axis. North/south travel
        // always offsets EAST, east/west always offsets SOUTH, and vertical directions fall back
        // to EAST.
        return switch (travelDirection) {
            case NORTH, SOUTH -> Direction.EAST;
            case EAST, WEST -> Direction.SOUTH;
            default -> Direction.EAST;
        };
    }

    /**
     * Side the companion sits on, as a horizontal direction perpendicular to the
     * travel direction.
     */
    public static Direction companionDirection(Direction initialDirection, Direction travelDir) {
        return isCompanionOnLeft(initialDirection)
                ? DirectionUtil.getLeftDirection(travelDir)
                : DirectionUtil.getRightDirection(travelDir);
    }

    /**
     * Companion-track position for a primary-track position: offset by the
     * separation supplied by the caller, along the companion side.
     */
    public static BlockPos offset(BlockPos pos, Direction initialDirection, Direction travelDir,
                                  int separation) {
        return pos.relative(companionDirection(initialDirection, travelDir), separation);
    }

    /**
     * True when a turn leads TOWARD the companion (the left turn does so when
     * the companion is on the left). For a toward-turn the companion rides the
     * reduced radius; for an outward turn it rides the enlarged radius.
     */
    public static boolean turnsTowardCompanion(Direction initialDirection, Direction travelDir,
                                               boolean turnLeft) {
        Direction companionDir = companionDirection(initialDirection, travelDir);
        Direction turnDir = turnLeft
                ? DirectionUtil.getLeftDirection(travelDir)
                : DirectionUtil.getRightDirection(travelDir);
        // A turn is "toward" exactly when the side it turns to is the side the companion sits on.
        return turnDir == companionDir;
    }

    /**
     * Companion-track radius for a curve whose primary track uses
     * {@code primaryRadius}. Toward-turns shrink the companion radius (the
     * inner lane); outward turns widen it (the outer lane).
     */
    public static int companionCurveRadius(int primaryRadius, boolean turnsToward,
                                           int separation) {
        // Primary radius 20 with separation 5 gives 15 toward and 25 outward. Nothing clamps the
        // result, so a toward radius can reach zero or below; callers check isCurveFeasible first.
        return turnsToward ? primaryRadius - separation : primaryRadius + separation;
    }

    /**
     * True when the companion of a curve can be generated at all: its radius
     * must stay at or above the generator's minimum, which for a toward-turn
     * means the primary radius must exceed the minimum by the full separation.
     */
    public static boolean isCurveFeasible(int primaryRadius, boolean turnsToward,
                                          int separation, int minCurveRadius) {
        return companionCurveRadius(primaryRadius, turnsToward, separation)
                >= minCurveRadius;
    }

    /**
     * Smallest primary radius whose toward-companion is still
     * {@link #isCurveFeasible feasible}.
     */
    public static int requiredPrimaryRadius(int minCurveRadius, int separation) {
        // Minimum 10 with separation 5 needs a primary radius of 15. That is exactly the equality
        // edge of isCurveFeasible, where the companion radius is 10.
        return minCurveRadius + separation;
    }
}
