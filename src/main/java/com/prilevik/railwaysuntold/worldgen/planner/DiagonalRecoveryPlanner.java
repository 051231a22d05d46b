/*
 * Builds a one-segment route that takes a track head off a diagonal and onto a cardinal heading.
 * The short overload picks the cardinal nearest the preferred one and takes the radius from
 * config, then calls the full overload. The full overload checks that the diagonal supports that
 * cardinal and builds an exit curve. It wraps the curve in a successful path ending at the curve's
 * end, heading the exit cardinal. alternateCardinal supplies another supported cardinal when one
 * fails.
 */
package com.prilevik.railwaysuntold.worldgen.planner;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.spatial.DiagonalDirection;
import com.prilevik.railwaysuntold.worldgen.planner.noise.PrecisionRoute;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class DiagonalRecoveryPlanner {
    private DiagonalRecoveryPlanner() {}

    public static PrecisionRoute createExitRoute(BlockPos tip, Direction preferredCardinal, DiagonalDirection diagonal) {
        Direction exitCardinal = diagonal.nearestCardinal(preferredCardinal);
        return createExitRoute(tip, exitCardinal, diagonal, RailwaysUntoldConfig.getMinCurveRadius());
    }

    public static PrecisionRoute createExitRoute(BlockPos tip, Direction exitCardinal,
                                                 DiagonalDirection diagonal, int radius) {
        // Checking here means an exit curve is only ever built toward a cardinal this diagonal can
        // join.
        if (!diagonal.supportsCardinal(exitCardinal))
            throw new IllegalArgumentException(exitCardinal + " is not compatible with " + diagonal);
        DiagonalCurveSegment exit = DiagonalCurveSegment.exit(tip, exitCardinal, diagonal, exitCardinal, radius, 0);
        PlannedPath path = PlannedPath.success(List.of(exit), exit.getEndPosition(), exitCardinal);
        return new PrecisionRoute(null, path);
    }

    public static Direction alternateCardinal(DiagonalDirection diagonal, Direction attempted) {
        // Walks the horizontal directions in iteration order and returns the first supported one
        // that is not the attempted one, so the result is fixed for a given pair.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (direction != attempted && diagonal.supportsCardinal(direction)) return direction;
        }
        throw new IllegalStateException("No alternate cardinal for " + diagonal + " after " + attempted);
    }
}
