package com.prilevik.railwaysuntold.worldgen.planner.terrainfollow;

/** Soft penalty for crossing a river surface, scaled by the edge length in cells. */
final class RiverAvoidanceTerm implements TerrainCostTerm {

    @Override
    public double edgeCost(TerrainCostField field, int ax, int az, int bx, int bz, double run) {
        if (!field.isRiver(bx, bz)) return 0.0;
        // Only the destination cell is tested, so stepping off a river is free. Cost grows with
        // edge length.
        return TerrainFollowWeights.RIVER_ENTER_COST * (run / field.cellSize());
    }
}
