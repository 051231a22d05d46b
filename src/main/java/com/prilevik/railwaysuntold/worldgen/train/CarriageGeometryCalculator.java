package com.prilevik.railwaysuntold.worldgen.train;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * Axis math for ordering carriages found in a train schematic: a position's component along a
 * horizontal axis, how far a set of positions spreads along an axis, and the axis they spread along most.
 */
final class CarriageGeometryCalculator {

    private CarriageGeometryCalculator() {}

    /** The coordinate of {@code pos} on {@code axis}. */
    static double componentAlongAxis(Vec3 pos, Direction.Axis axis) {
        return switch (axis) {
            case X -> pos.x;
            case Y -> pos.y;
            case Z -> pos.z;
        };
    }

    /** Max minus min of the positions' coordinates on {@code axis}; 0 for fewer than two positions. */
    static double spreadOnAxis(List<Vec3> positions, Direction.Axis axis) {
        if (positions.size() < 2) return 0;
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (Vec3 pos : positions) {
            double value = componentAlongAxis(pos, axis);
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        return max - min;
    }

    /** The horizontal axis the positions spread along most (X on a tie). */
    static Direction.Axis findSpreadAxis(List<Vec3> positions) {
        return spreadOnAxis(positions, Direction.Axis.Z) > spreadOnAxis(positions, Direction.Axis.X)
                ? Direction.Axis.Z : Direction.Axis.X;
    }
}
