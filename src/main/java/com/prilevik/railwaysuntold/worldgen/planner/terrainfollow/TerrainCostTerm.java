/*
 * One pluggable extra cost for a step between two grid cells.
 */
package com.prilevik.railwaysuntold.worldgen.planner.terrainfollow;

@FunctionalInterface
public interface TerrainCostTerm {

    double edgeCost(TerrainCostField field, int ax, int az, int bx, int bz, double run);
}
