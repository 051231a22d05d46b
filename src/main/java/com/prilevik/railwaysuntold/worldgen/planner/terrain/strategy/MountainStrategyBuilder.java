/*
 * Builds the track segments that take a route past a mountain zone, drawing position, heading,
 * zone, scan, config and randomness from the shared context. The public buildSegments collects the
 * viable strategies in a fixed order, tunnel first, and drops any whose enum name appears in the
 * excluded set. It records the chosen name in the inherited lastUsedStrategy field and dispatches
 * to the matching private builder. An empty list tells the caller that no strategy is left.
 */
package com.prilevik.railwaysuntold.worldgen.planner.terrain.strategy;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.worldgen.planner.BezierSegment;
import com.prilevik.railwaysuntold.worldgen.planner.CurveSegment;
import com.prilevik.railwaysuntold.worldgen.planner.PathSegment;
import com.prilevik.railwaysuntold.worldgen.planner.TunnelSegment;
import com.prilevik.railwaysuntold.worldgen.planner.terrain.TerrainStrategyContext;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainZoneAnalyzer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.slf4j.Logger;

/**
 * Strategy builder for mountain terrain obstacles.
 * Tunneling is preferred when available; curving around is the fallback.
 */
public class MountainStrategyBuilder extends TerrainStrategyBuilder {

    private static final Logger LOGGER = LogUtils.getLogger();


    public MountainStrategyBuilder(TerrainStrategyContext ctx) {
        super(ctx);
    }

    public enum MountainStrategy {
        TUNNEL,
        CURVE_AROUND
    }

    @Override
    public List<PathSegment> buildSegments(Set<String> excludedStrategies) {
        List<MountainStrategy> viable = new ArrayList<>();

        // Tunnel is added before curve-around, so it wins whenever both are viable; a caller
        // reaches the fallback by excluding the name "TUNNEL".
        if (canTunnel() && !excludedStrategies.contains(MountainStrategy.TUNNEL.name())) {
            viable.add(MountainStrategy.TUNNEL);
        }
        // Curve-around needs both global avoidance toggles on as well as at least one open
        // perpendicular side.
        if (RailwaysUntoldConfig.isAllAvoidanceEnabled() && RailwaysUntoldConfig.isTerrainCurveAvoidanceEnabled()
                && canCurveAround() && !excludedStrategies.contains(MountainStrategy.CURVE_AROUND.name())) {
            viable.add(MountainStrategy.CURVE_AROUND);
        }

        if (viable.isEmpty()) {
            LOGGER.warn("[TERRAIN-PLANNER] All mountain strategies exhausted (excluded: {})", excludedStrategies);
            return List.of();
        }

        MountainStrategy chosen = viable.get(0);
        // Set only when segments are actually built, so an exhausted call leaves the previous
        // value in place.
        lastUsedStrategy = chosen.name();
        return buildSegments(chosen);
    }

    private boolean canTunnel() {
        // A zone passes at exactly half solid, e.g. 0.5 qualifies while 0.49 does not.
        return ctx.zone().getSolidPercentage() >= 0.5;
    }

    private boolean canCurveAround() {
        // Either side being open is enough here; the side actually taken later is picked at
        // random, not from this check.
        return TerrainZoneAnalyzer.isPerpendicularOpen(ctx.scan(), ctx.currentHeight(), true)
                || TerrainZoneAnalyzer.isPerpendicularOpen(ctx.scan(), ctx.currentHeight(), false);
    }

    private List<PathSegment> buildSegments(MountainStrategy strategy) {
        return switch (strategy) {
            case TUNNEL -> buildTunnelSegments();
            case CURVE_AROUND -> buildCurveAroundSegments();
        };
    }

    private List<PathSegment> buildTunnelSegments() {
        List<PathSegment> segments = new ArrayList<>();
        Direction dir = ctx.currentDir();
        int remainingLength = ctx.zone().getLength();
        BlockPos currentPos = ctx.currentPos();

        while (remainingLength > 0) {
            // Splits the zone length into tunnel pieces of at most 16 blocks, e.g. length 40 gives
            // 16, 16 and 8; a length of zero or less yields no segments.
            int tunnelLength = Math.min(remainingLength, 16);
            segments.add(new TunnelSegment(currentPos, dir, tunnelLength));
            currentPos = currentPos.m_5484_(dir, tunnelLength);
            remainingLength -= tunnelLength;
        }

        return segments;
    }

    private List<PathSegment> buildCurveAroundSegments() {
        // Pick a random side and a random radius within the configured range
        boolean turnLeft = ctx.random().nextBoolean();
        // The bound is max minus min plus one, so both ends are reachable, e.g. min 20 and max 30
        // give a radius from 20 to 30.
        int radius = ctx.config().getMinCurveRadius()
                + ctx.random().nextInt(ctx.config().getMaxCurveRadius() - ctx.config().getMinCurveRadius() + 1);

        Direction dir = ctx.currentDir();
        List<PathSegment> segments = new ArrayList<>();

        // First curve to bypass
        CurveSegment curve1 = new CurveSegment(ctx.currentPos(), dir, radius, turnLeft, 0);
        segments.add(curve1);

        // Straight section along the bypass
        int bypassLength = Math.max(16, ctx.zone().getLength());
        BlockPos bezierEnd = curve1.getEndPosition().m_5484_(curve1.getEndDirection(), bypassLength);
        BezierSegment bezier = new BezierSegment(
                curve1.getEndPosition(), curve1.getEndDirection(),
                bezierEnd, curve1.getEndDirection()
        );
        segments.add(bezier);

        // Return curve should be opposite direction of the first curve to get back on track
        CurveSegment curve2 = new CurveSegment(bezier.getEndPosition(), bezier.getEndDirection(), radius, !turnLeft, 0);
        segments.add(curve2);

        return segments;
    }
}
