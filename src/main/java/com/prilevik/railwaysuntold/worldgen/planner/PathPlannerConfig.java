package com.prilevik.railwaysuntold.worldgen.planner;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;

/**
 * Configuration for the path planning algorithm.
 */
public class PathPlannerConfig {
    private final int minCurveRadius;
    private final int maxCurveRadius;
    private final int alignmentThreshold;

    /**
     * Immutable once built; instances come only from the Builder, which does not check that min <=
     * max.
     */
    private PathPlannerConfig(Builder builder) {
        this.minCurveRadius = builder.minCurveRadius;
        this.maxCurveRadius = builder.maxCurveRadius;
        this.alignmentThreshold = builder.alignmentThreshold;
    }

    public int getMinCurveRadius() {
        return minCurveRadius;
    }

    public int getMaxCurveRadius() {
        return maxCurveRadius;
    }

    public int getAlignmentThreshold() {
        return alignmentThreshold;
    }

    /**
     * Returns the max alignment threshold that can be handled while maintaining
     * road crossings. The path wiggle must stay within the lateral offset to
     * prevent rails from crossing the road center.
     *
     * @return The lateral offset when laterals are enabled, otherwise the default threshold
     */
    public static int getConfiguredAlignmentThreshold() {
        // When laterals are enabled, the configured lateral offset replaces the default threshold.
        if (RailwaysUntoldConfig.areLateralsEnabled()) {
            return RailwaysUntoldConfig.getLateralOffset();
        }
        return DEFAULT_ALIGNMENT_THRESHOLD;
    }

    /**
     * Station and custom target approaches use different curve radius ranges:
     * - Station: minCurveRadius=10, maxCurveRadius=25
     * - Custom target: the configured min/max curve radius
     *
     * Both use the default alignment threshold.
     */
    private static final int STATION_MIN_CURVE_RADIUS = 10;
    private static final int STATION_MAX_CURVE_RADIUS = 25;
    private static final int DEFAULT_ALIGNMENT_THRESHOLD = 2;

    // Factory methods for common configurations
    
    /**
     * Planner config for station approach paths.
     */
    public static PathPlannerConfig forStation() {
        // Station radii are fixed at 10 to 25 whatever the configured range, so station approaches
        // do not follow config changes.
        return new Builder()
            .minCurveRadius(STATION_MIN_CURVE_RADIUS)
            .maxCurveRadius(STATION_MAX_CURVE_RADIUS)
            .alignmentThreshold(DEFAULT_ALIGNMENT_THRESHOLD)
            .build();
    }
    
    /**
     * Planner config for custom target paths.
     * Uses the configured curve radius range.
     */
    public static PathPlannerConfig forCustomTarget() {
        return new Builder()
            .minCurveRadius(RailwaysUntoldConfig.getMinCurveRadius())
            .maxCurveRadius(RailwaysUntoldConfig.getMaxCurveRadius())
            .alignmentThreshold(DEFAULT_ALIGNMENT_THRESHOLD)
            .build();
    }

    /**
     * Planner config for terrain planning.
     *
     * This uses the same configuration as custom targets for consistency.
     */
    public static PathPlannerConfig forTerrainPlanning() {
        // Reads the config on each call, so a config change applies to the next planner built.
        return forCustomTarget();
    }

    /**
     * Planner config for water escape paths.
     * Uses larger curves and a more generous alignment threshold.
     */
    public static PathPlannerConfig forWaterEscape() {
        // Fixed values that do not come from the config.
        return new Builder()
            .minCurveRadius(20)
            .maxCurveRadius(30)
            .alignmentThreshold(3)
            .build();
    }

    /**
     * Planner config for 45° S-curve paths.
     * Uses a small minimum arc radius for compact 45° arcs.
     */
    public static PathPlannerConfig for45SCurve() {
        return new Builder()
            .minCurveRadius(4)
            .maxCurveRadius(15)
            .alignmentThreshold(5)
            .build();
    }

    public static class Builder {
        /**
         * These defaults are read from the config each time a Builder is created, so a field left
         * unset takes the configured value at that moment.
         */
        private int minCurveRadius = RailwaysUntoldConfig.getMinCurveRadius();
        private int maxCurveRadius = RailwaysUntoldConfig.getMaxCurveRadius();
        private int alignmentThreshold = DEFAULT_ALIGNMENT_THRESHOLD;

        public Builder minCurveRadius(int radius) {
            this.minCurveRadius = radius;
            return this;
        }
        
        public Builder maxCurveRadius(int radius) {
            this.maxCurveRadius = radius;
            return this;
        }
        
        public Builder alignmentThreshold(int threshold) {
            this.alignmentThreshold = threshold;
            return this;
        }
        
        public PathPlannerConfig build() {
            return new PathPlannerConfig(this);
        }
    }
}
