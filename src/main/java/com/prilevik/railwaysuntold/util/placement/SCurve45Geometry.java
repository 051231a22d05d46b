package com.prilevik.railwaysuntold.util.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Endpoints of a 45° S-curve: an arc from the heading onto the diagonal toward one side, a
 * diagonal run, and an arc back onto the heading. A 45° arc of radius r moves r·sin45 forward
 * and r·(1−cos45) sideways; each diagonal step moves one block forward and one sideways.
 */
public final class SCurve45Geometry {

    private static final double SIN_45 = Math.sqrt(0.5);

    private SCurve45Geometry() {}

    /** Blocks one 45° arc of {@code radius} advances along the cardinal heading. */
    private static int arcForward(int radius) {
        return (int) Math.round(radius * SIN_45);
    }

    /** Blocks one 45° arc of {@code radius} moves toward the side. */
    private static int arcSideways(int radius) {
        return (int) Math.round(radius * (1.0 - SIN_45));
    }

    /** End of the first arc (heading onto the diagonal), where the diagonal run starts. */
    public static BlockPos calculateFirstCurveEnd(BlockPos start, Direction direction, boolean shiftLeft,
                                                  int radius, int elevationChange) {
        return offset(start, direction, shiftLeft, arcForward(radius), arcSideways(radius), elevationChange);
    }

    /** End of the whole S-curve: two arcs with {@code diagonalLength} diagonal steps between them. */
    public static BlockPos calculateEndpoint(BlockPos start, Direction direction, boolean shiftLeft,
                                             int radius, int diagonalLength, int elevationChange) {
        int forward = 2 * arcForward(radius) + diagonalLength;
        int sideways = 2 * arcSideways(radius) + diagonalLength;
        return offset(start, direction, shiftLeft, forward, sideways, elevationChange);
    }

    private static BlockPos offset(BlockPos start, Direction direction, boolean shiftLeft,
                                   int forward, int sideways, int elevationChange) {
        Direction side = shiftLeft ? direction.getCounterClockWise() : direction.getClockWise();
        return start.offset(direction.getStepX() * forward + side.getStepX() * sideways, elevationChange,
                direction.getStepZ() * forward + side.getStepZ() * sideways);
    }
}
