package com.prilevik.railwaysuntold.worldgen.planner.terrainfollow;

/**
 * Smooth grade cost: linear and cheap up to a 0.15 grade, then a quadratic wall
 * above it. A cliff is not forbidden outright; it is merely the most expensive
 * way to change altitude.
 */
final class SlopeTerm implements TerrainCostTerm {

    @Override
    public double edgeCost(TerrainCostField field, int ax, int az, int bx, int bz, double run) {
        int ha = field.height(ax, az);
        int hb = field.height(bx, bz);
        // Rises and drops cost the same, and run must be non-zero.
        double grade = Math.abs(hb - ha) / run;
        if (grade <= TerrainFollowWeights.MAX_COMFORTABLE_GRADE) return grade * TerrainFollowWeights.GENTLE_SLOPE_WEIGHT;
        double over = grade - TerrainFollowWeights.MAX_COMFORTABLE_GRADE;
        // Above the threshold the cost is at least 6.0 plus the squared excess. Example: a 3-block
        // rise over 8 gives grade 0.375, excess 0.225, squared about 0.051.
        return 6.0 + (over * over) * TerrainFollowWeights.STEEP_SLOPE_WEIGHT;
    }
}
