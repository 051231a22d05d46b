package com.prilevik.railwaysuntold.util.track;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.worldgen.backend.TrackBackends;

/**
 * Slope rule for sloped track: the rise may be at most the configured max slope ratio times the
 * effective run. The effective run leaves out the flat blocks at the two ends of a slope, so a
 * slope needs a run of at least those blocks plus rise / ratio. The active track backend says how many
 * flat end blocks its slopes have.
 */
public final class SlopeValidator {

    private static final double EPSILON = 1.0e-9;

    private SlopeValidator() {}

    /** Horizontal run that can take rise: the run minus the flat end blocks, never below 0. */
    public static int getEffectiveDistance(int horizontalDistance) {
        return Math.max(0, horizontalDistance - TrackBackends.slopeEndpointBlocks());
    }

    /** Rise per effective block; 0 for a flat run, infinite for a rise with no effective run. */
    public static double getEffectiveSlopeRatio(int horizontalDistance, int elevationChange) {
        if (elevationChange == 0) {
            return 0.0;
        }
        int effective = getEffectiveDistance(horizontalDistance);
        return effective == 0 ? Double.POSITIVE_INFINITY : Math.abs(elevationChange) / (double) effective;
    }

    /** Whether a run of {@code horizontalDistance} blocks may rise or fall by {@code elevationChange}. */
    public static boolean isValidSlope(int horizontalDistance, int elevationChange) {
        return getEffectiveSlopeRatio(horizontalDistance, elevationChange)
                <= RailwaysUntoldConfig.getMaxSlopeRatio() + EPSILON;
    }

    /** The shortest horizontal run that may rise or fall by {@code elevationChange}. */
    public static int getMinimumDistance(int elevationChange) {
        if (elevationChange == 0) {
            return 0;
        }
        double run = Math.abs(elevationChange) / RailwaysUntoldConfig.getMaxSlopeRatio();
        return (int) Math.ceil(run - EPSILON) + TrackBackends.slopeEndpointBlocks();
    }
}
