package com.prilevik.railwaysuntold.worldgen.planner.terrain.strategy;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.core.TrackLogger;
import com.prilevik.railwaysuntold.worldgen.planner.BezierSegment;
import com.prilevik.railwaysuntold.worldgen.planner.PathSegment;
import com.prilevik.railwaysuntold.worldgen.planner.terrain.TerrainStrategyContext;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainZoneAnalyzer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Strategy builder for RAVINE zones.
 * Strategies: BRIDGE, CURVE_INTO_TUNNEL, FOLLOW_RAVINE_DOWN.
 */
public class RavineStrategyBuilder extends TerrainStrategyBuilder {

    /** Strategies for RAVINE zones, ordered by FIXED preference. */
    public enum RavineStrategy {
        /**
         * This order matches the insertion order in buildSegments, so BRIDGE is preferred whenever
         * it qualifies.
         */
        BRIDGE,
        CURVE_INTO_TUNNEL,
        FOLLOW_RAVINE_DOWN
    }

    public RavineStrategyBuilder(TerrainStrategyContext ctx) {
        super(ctx);
    }

    @Override
    public List<PathSegment> buildSegments(Set<String> excludedStrategies) {
        List<RavineStrategy> viable = new ArrayList<>();

        // The landing is searched even when BRIDGE is excluded.
        Optional<BridgeLandingInfo> bridgeLanding = findValidBridgeLanding();
        if (bridgeLanding.isPresent() && !excludedStrategies.contains("BRIDGE")) {
            viable.add(RavineStrategy.BRIDGE);
        }
        // CURVE_INTO_TUNNEL needs curve avoidance enabled and solid terrain to one side
        if (RailwaysUntoldConfig.isAllAvoidanceEnabled()
                && RailwaysUntoldConfig.isTerrainCurveAvoidanceEnabled()
                && canCurveIntoTunnel() && !excludedStrategies.contains("CURVE_INTO_TUNNEL")) {
            viable.add(RavineStrategy.CURVE_INTO_TUNNEL);
        }
        // Follow the ravine downward via a Bezier segment.
        if (!excludedStrategies.contains("FOLLOW_RAVINE_DOWN")) {
            // FOLLOW_RAVINE_DOWN has no precondition, so the list is empty only when it is
            // excluded too.
            viable.add(RavineStrategy.FOLLOW_RAVINE_DOWN);
        }

        if (viable.isEmpty()) {
            TrackLogger.warn("[TERRAIN-PLANNER] All ravine strategies exhausted (excluded: {})", excludedStrategies);
            return List.of();
        }

        RavineStrategy chosen = viable.get(0);
        lastUsedStrategy = chosen.name();
        return buildSegments(chosen, bridgeLanding);
    }

    private boolean canCurveIntoTunnel() {
        return TerrainZoneAnalyzer.isPerpendicularSolid(ctx.scan(), ctx.currentHeight(), true)
                || TerrainZoneAnalyzer.isPerpendicularSolid(ctx.scan(), ctx.currentHeight(), false);
    }

    private List<PathSegment> buildSegments(RavineStrategy strategy,
                                            Optional<BridgeLandingInfo> bridgeLanding) {
        return switch (strategy) {
            // orElseThrow never throws here, because BRIDGE is added only when a landing is
            // present.
            case BRIDGE -> buildBridgeSegments(bridgeLanding.orElseThrow());
            case CURVE_INTO_TUNNEL -> buildCurveIntoTunnelSegments();
            case FOLLOW_RAVINE_DOWN -> buildFollowRavineDownSegments();
        };
    }

    /**
     * Builds a curve into the solid terrain adjacent to the ravine,
     * with a tunnel at least 16 blocks or the zone's length long.
     */
    private List<PathSegment> buildCurveIntoTunnelSegments() {
        int tunnelLength = Math.max(16, ctx.zone().getLength());
        return buildCurveIntoTunnelSegments(tunnelLength);
    }

    /**
     * Follows the ravine downward on a single Bezier segment
     * that descends 8 blocks over 16 blocks of length.
     */
    private List<PathSegment> buildFollowRavineDownSegments() {
        BlockPos pos = ctx.currentPos();
        Direction dir = ctx.currentDir();

        // The descent is a fixed 8 over 16, a ratio of 0.5, and it is not checked against
        // getMaxSlopeRatio.
        int length = 16;
        int elevationChange = -8;
        // Only the end position is lowered; start and end keep the same direction.
        BlockPos endPos = pos.relative(dir, length).offset(0, elevationChange, 0);
        BezierSegment descent = new BezierSegment(pos, dir, endPos, dir);
        return List.of(descent);
    }
}
