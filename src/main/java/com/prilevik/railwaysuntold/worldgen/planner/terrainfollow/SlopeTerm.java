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
        double grade = Math.abs(hb - ha) / run;
        if (grade <= 0.15) return grade * 40.0;
        double over = grade - 0.15;
        return 6.0 + (over * over) * 400.0;
    }
}
