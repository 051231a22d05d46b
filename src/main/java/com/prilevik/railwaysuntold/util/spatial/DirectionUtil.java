package com.prilevik.railwaysuntold.util.spatial;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Direction and distance helpers for horizontal track work: sides of a heading, coordinates
 * along an axis, and distances in the XZ plane.
 */
public final class DirectionUtil {

    private DirectionUtil() {}

    /** The horizontal direction to the left of {@code direction} (seen from above, facing along it). */
    public static Direction getLeftDirection(Direction direction) {
        return direction.getCounterClockWise();
    }

    /** The horizontal direction to the right of {@code direction}. */
    public static Direction getRightDirection(Direction direction) {
        return direction.getClockWise();
    }

    /** The left or right side of {@code direction}. */
    public static Direction getPerpendicularDirection(Direction direction, boolean left) {
        return left ? getLeftDirection(direction) : getRightDirection(direction);
    }

    /** Whether the two horizontal directions are at right angles. */
    public static boolean arePerpendicular(Direction a, Direction b) {
        return a.getAxis().isHorizontal() && b.getAxis().isHorizontal() && a.getAxis() != b.getAxis();
    }

    /** The coordinate of {@code pos} on the axis of {@code direction}. */
    public static int getPositionAlongAxis(BlockPos pos, Direction direction) {
        return switch (direction.getAxis()) {
            case X -> pos.getX();
            case Y -> pos.getY();
            case Z -> pos.getZ();
        };
    }

    /** The coordinate of {@code pos} on the axis of {@code direction}, growing in that direction. */
    public static int getSignedPositionAlongAxis(BlockPos pos, Direction direction) {
        return getPositionAlongAxis(pos, direction) * direction.getAxisDirection().getStep();
    }

    /** How far {@code end} lies ahead of {@code start} along {@code direction} (negative if behind). */
    public static int calculateDirectionalDistance(BlockPos start, BlockPos end, Direction direction) {
        return (end.getX() - start.getX()) * direction.getStepX()
                + (end.getY() - start.getY()) * direction.getStepY()
                + (end.getZ() - start.getZ()) * direction.getStepZ();
    }

    /** Whether {@code target} is level with or ahead of {@code from} along {@code direction}. */
    public static boolean isNotBehind(BlockPos from, BlockPos target, Direction direction) {
        return calculateDirectionalDistance(from, target, direction) >= 0;
    }

    /** Straight-line distance between two positions in the XZ plane. */
    public static double horizontalDistance(BlockPos a, BlockPos b) {
        double dx = b.getX() - a.getX();
        double dz = b.getZ() - a.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * The cardinal a segment from {@code start} to {@code end} mostly runs along (the larger
     * horizontal component; X on a tie).
     */
    public static Direction getSegmentDirection(BlockPos start, BlockPos end) {
        int dx = end.getX() - start.getX();
        int dz = end.getZ() - start.getZ();
        if (Math.abs(dx) >= Math.abs(dz)) {
            return dx >= 0 ? Direction.EAST : Direction.WEST;
        }
        return dz > 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
