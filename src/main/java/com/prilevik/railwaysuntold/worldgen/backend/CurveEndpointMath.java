package com.prilevik.railwaysuntold.worldgen.backend;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Backend-neutral geometry of a circular turn: where an arc of a given radius and angle,
 * leaving {@code origin} along a horizontal direction, ends.
 */
public final class CurveEndpointMath {

    private CurveEndpointMath() {}

    /**
     * End block of a turn of {@code degrees} with {@code radius}: it advances r·sin(a) along
     * {@code direction} and moves r·(1 − cos a) toward the turn side (left = counter-clockwise),
     * each rounded to whole blocks, and rises by {@code elevation}.
     */
    public static BlockPos calculateCurveEndpoint(BlockPos origin, Direction direction, boolean left,
                                                  int degrees, int radius, int elevation) {
        double angle = Math.toRadians(degrees);
        int forward = (int) Math.round(radius * Math.sin(angle));
        int sideways = (int) Math.round(radius * (1.0 - Math.cos(angle)));
        Direction side = left ? direction.getCounterClockWise() : direction.getClockWise();
        return origin.offset(direction.getStepX() * forward + side.getStepX() * sideways, elevation,
                direction.getStepZ() * forward + side.getStepZ() * sideways);
    }
}
