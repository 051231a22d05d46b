package com.prilevik.railwaysuntold.worldgen.planner.terrainfollow;

/** Soft penalty for stepping onto an ocean cell, scaled by the edge length in cells. */
final class OceanAvoidanceTerm implements TerrainCostTerm {

    @Override
    public double edgeCost(TerrainCostField field, int ax, int az, int bx, int bz, double run) {
        if (!field.isOcean(bx, bz)) return 0.0;
        // Only the destination cell is tested, so leaving ocean is free. A diagonal edge costs
        // about 1.41 times an axis step.
        return TerrainFollowWeights.OCEAN_ENTER_COST * (run / field.cellSize());
    }
}
