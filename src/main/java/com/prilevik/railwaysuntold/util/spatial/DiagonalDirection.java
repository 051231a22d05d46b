package com.prilevik.railwaysuntold.util.spatial;

import net.minecraft.core.Direction;

/**
 * One of the four 45° headings between two horizontal cardinals. A diagonal step moves one
 * block along each of its two cardinals.
 */
public enum DiagonalDirection {
    NORTHEAST(Direction.NORTH, Direction.EAST),
    NORTHWEST(Direction.NORTH, Direction.WEST),
    SOUTHEAST(Direction.SOUTH, Direction.EAST),
    SOUTHWEST(Direction.SOUTH, Direction.WEST);

    private final Direction northSouth;
    private final Direction eastWest;

    DiagonalDirection(Direction northSouth, Direction eastWest) {
        this.northSouth = northSouth;
        this.eastWest = eastWest;
    }

    public int getStepX() {
        return eastWest.getStepX();
    }

    public int getStepZ() {
        return northSouth.getStepZ();
    }

    /** Whether {@code cardinal} is one of the two cardinals this diagonal lies between. */
    public boolean supportsCardinal(Direction cardinal) {
        return cardinal == northSouth || cardinal == eastWest;
    }

    /**
     * The cardinal of this diagonal closest to {@code preferred}: {@code preferred} itself when it
     * is one of the two, otherwise the one perpendicular to it (the other points away from it).
     */
    public Direction nearestCardinal(Direction preferred) {
        if (supportsCardinal(preferred)) {
            return preferred;
        }
        return preferred.getAxis() == Direction.Axis.Z ? eastWest : northSouth;
    }

    /** The diagonal reached by turning 45° from the horizontal {@code direction} to its left or right. */
    public static DiagonalDirection from45Turn(Direction direction, boolean turnLeft) {
        if (!direction.getAxis().isHorizontal()) {
            throw new IllegalArgumentException("Not a horizontal direction: " + direction);
        }
        Direction side = turnLeft ? direction.getCounterClockWise() : direction.getClockWise();
        Direction northSouth = direction.getAxis() == Direction.Axis.Z ? direction : side;
        Direction eastWest = direction.getAxis() == Direction.Axis.X ? direction : side;
        for (DiagonalDirection diagonal : values()) {
            if (diagonal.northSouth == northSouth && diagonal.eastWest == eastWest) {
                return diagonal;
            }
        }
        throw new IllegalStateException("No diagonal for " + northSouth + "/" + eastWest);
    }
}
