/*
 * Prices a step from cell (ax,az) to (bx,bz). A blocked destination costs infinity. Otherwise the
 * cost is run times the base distance weight, plus the destination's entry penalty, plus each
 * term's cost, stopping at infinity as soon as any term returns it. contourFollowing combines
 * slope, ocean and river terms.
 */
package com.prilevik.railwaysuntold.worldgen.planner.terrainfollow;

import java.util.List;

public final class TerrainFollowCost {

    private final List<TerrainCostTerm> terms;

    public TerrainFollowCost(List<TerrainCostTerm> terms) {
        // List.copyOf copies the list, so later changes to the caller's list do not affect this
        // cost.
        this.terms = List.copyOf(terms);
    }

    public static TerrainFollowCost contourFollowing() {
        return new TerrainFollowCost(List.of(
            new SlopeTerm(),
            new OceanAvoidanceTerm(),
            new RiverAvoidanceTerm()
        ));
    }

    public double edgeCost(TerrainCostField field, int ax, int az, int bx, int bz, double run) {
        int bIdx = field.index(bx, bz);
        if (field.isBlocked(bIdx)) {
            return Double.POSITIVE_INFINITY;
        }
        double total = run * TerrainFollowWeights.BASE_DISTANCE_WEIGHT + field.enterPenalty(bIdx);
        for (TerrainCostTerm term : terms) {
            double c = term.edgeCost(field, ax, az, bx, bz, run);
            if (Double.isInfinite(c)) {
                return Double.POSITIVE_INFINITY;
            }
            total += c;
        }
        return total;
    }
}
