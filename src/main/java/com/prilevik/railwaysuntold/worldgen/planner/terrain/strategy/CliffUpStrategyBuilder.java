package com.prilevik.railwaysuntold.worldgen.planner.terrain.strategy;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.core.TrackLogger;
import com.prilevik.railwaysuntold.worldgen.planner.BezierSegment;
import com.prilevik.railwaysuntold.worldgen.planner.CurveSegment;
import com.prilevik.railwaysuntold.worldgen.planner.ElevatedTunnelSegment;
import com.prilevik.railwaysuntold.worldgen.planner.PathSegment;
import com.prilevik.railwaysuntold.worldgen.planner.TunnelSegment;
import com.prilevik.railwaysuntold.worldgen.planner.terrain.TerrainStrategyContext;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainZoneAnalyzer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Strategy builder for CLIFF_UP zones: tunnel, tunnel up, curve around, curve along cliff.
 */
public class CliffUpStrategyBuilder extends TerrainStrategyBuilder {

    /** Strategies for CLIFF_UP zones. */
    public enum CliffUpStrategy {
        /**
         * Declaration order does not set preference here. The insertion order in buildSegments
         * does, and it tries TUNNEL_UP before TUNNEL.
         */
        TUNNEL,
        TUNNEL_UP,
        CURVE_ALONG_CLIFF,
        CURVE_AROUND
    }

    public CliffUpStrategyBuilder(TerrainStrategyContext ctx) {
        super(ctx);
    }

    @Override
    public List<PathSegment> buildSegments(Set<String> excludedStrategies) {
        // Elevation gain depth from zone (how much higher the terrain is above the track)
        int elevationGain = ctx.zone().getAvgHeight() - ctx.currentHeight();

        List<CliffUpStrategy> viable = new ArrayList<>();

        boolean curveAvoidanceEnabled =
                RailwaysUntoldConfig.isAllAvoidanceEnabled()
                        && RailwaysUntoldConfig.isTerrainCurveAvoidanceEnabled();

        // TUNNEL_UP: go straight ahead and rise
        if (elevationGain > 0 && !excludedStrategies.contains("TUNNEL_UP")) {
            // TUNNEL_UP is added first, so it wins whenever the zone rises above the track and it
            // is not excluded.
            viable.add(CliffUpStrategy.TUNNEL_UP);
        }
        // TUNNEL: horizontal tunnel into mountainside
        if (canTunnel() && !excludedStrategies.contains("TUNNEL")) {
            viable.add(CliffUpStrategy.TUNNEL);
        }
        // CURVE_ALONG_CLIFF: curve around the edge
        if (curveAvoidanceEnabled && !excludedStrategies.contains("CURVE_ALONG_CLIFF")) {
            viable.add(CliffUpStrategy.CURVE_ALONG_CLIFF);
        }
        // CURVE_AROUND: curve out, bypass and curve back
        if (curveAvoidanceEnabled && canCurveAround() && !excludedStrategies.contains("CURVE_AROUND")) {
            viable.add(CliffUpStrategy.CURVE_AROUND);
        }

        // Emergency fallback: if nothing else is viable, try TUNNEL anyway
        if (viable.isEmpty()) {
            // TUNNEL is added here even when canTunnel() is false. This only happens when no other
            // strategy qualified.
            if (!excludedStrategies.contains("TUNNEL")) {
                viable.add(CliffUpStrategy.TUNNEL);
            }
        }

        if (viable.isEmpty()) {
            TrackLogger.warn("[TERRAIN-PLANNER] All cliff-up strategies exhausted (excluded: {})", excludedStrategies);
            return List.of();
        }

        // The first viable entry wins; later entries are never built in this call.
        CliffUpStrategy chosen = viable.get(0);
        lastUsedStrategy = chosen.name();
        return buildSegments(chosen);
    }

    /**
     * Checks if tunneling horizontally into the mountainside is possible
     * (solidPercentage >= 0.5).
     */
    private boolean canTunnel() {
        return ctx.zone().getSolidPercentage() >= 0.5;
    }

    /**
     * Checks if there's space to curve around the mountain on either side.
     */
    private boolean canCurveAround() {
        // At least one perpendicular direction must be open
        return TerrainZoneAnalyzer.isPerpendicularOpen(ctx.scan(), ctx.currentHeight(), true)
                || TerrainZoneAnalyzer.isPerpendicularOpen(ctx.scan(), ctx.currentHeight(), false);
    }

    private List<PathSegment> buildSegments(CliffUpStrategy strategy) {
        // The switch expression must cover every constant, so adding a strategy requires a case
        // here.
        return switch (strategy) {
            case TUNNEL -> buildTunnelSegments();
            case TUNNEL_UP -> buildTunnelUpSegments();
            case CURVE_AROUND -> buildCurveAroundSegments();
            case CURVE_ALONG_CLIFF -> buildCliffEdgeCurveSegments(true);
        };
    }

    /**
     * Pure horizontal tunnel through the mountainside.
     */
    private List<PathSegment> buildTunnelSegments() {
        List<PathSegment> segments = new ArrayList<>();
        Direction dir = ctx.currentDir();
        int remainingLength = ctx.zone().getLength();
        BlockPos currentPos = ctx.currentPos();

        // Split into 16-block TunnelSegments
        while (remainingLength > 0) {
            // The tunnel is split into pieces of at most 16 blocks. Example: zone length 40 gives
            // 16, 16, 8. A zone length of zero or less gives an empty list.
            int tunnelLength = Math.min(remainingLength, 16);
            segments.add(new TunnelSegment(currentPos, dir, tunnelLength));
            currentPos = currentPos.relative(dir, tunnelLength);
            remainingLength -= tunnelLength;
        }

        return segments;
    }

    /**
     * Tunnel rising toward higher terrain.
     * Rises from track level toward the zone's average surface height, no steeper than the slope limit.
     */
    private List<PathSegment> buildTunnelUpSegments() {
        BlockPos pos = ctx.currentPos();
        Direction dir = ctx.currentDir();
        TerrainZoneAnalyzer.TerrainZone zone = ctx.zone();
        int trackHeight = ctx.currentHeight();
        int targetHeight = zone.getAvgHeight();
        // This is reached only when this gain is positive, because TUNNEL_UP is added only then.
        int elevationGain = targetHeight - trackHeight;

        // Tunnel length proportional to elevation gain (3 blocks of length per block of rise)
        int tunnelLength = Math.max(16, elevationGain * 3);
        // Cap at the zone's length plus a small margin
        tunnelLength = Math.min(tunnelLength, zone.getLength() + 8);
        // A capped tunnel rises only as far as the slope limit allows over its length
        elevationGain = Math.min(elevationGain, (int) (tunnelLength * RailwaysUntoldConfig.getMaxSlopeRatio()));

        // Example: gain 10 gives a length of 30. A zone length of 15 caps it at 23, and maxSlope
        // 0.25 then limits the rise to (int)5.75 = 5.
        ElevatedTunnelSegment tunnel = new ElevatedTunnelSegment(
            pos, dir, tunnelLength, elevationGain);

        return List.of(tunnel);
    }

    /**
     * Curve around the mountain using two CurveSegments
     * connected by a BezierSegment (path follows around the mountain).
     */
    private List<PathSegment> buildCurveAroundSegments() {
        boolean turnLeft = determineTurnDirection();
        // The bound is max - min + 1, so the radius is drawn from min to max inclusive. This
        // requires max >= min.
        int radius = ctx.config().getMinCurveRadius() +
                ctx.random().nextInt(ctx.config().getMaxCurveRadius() - ctx.config().getMinCurveRadius() + 1);

        Direction dir = ctx.currentDir();
        List<PathSegment> segments = new ArrayList<>();

        // First curve: turn away
        CurveSegment curve1 = new CurveSegment(ctx.currentPos(), dir, radius, turnLeft, 0);
        segments.add(curve1);

        // Bezier: go around the mountain
        int bypassLength = Math.max(16, ctx.zone().getLength());
        // The bypass runs straight along the first curve's exit direction for at least 16 blocks.
        BlockPos bezierEnd = curve1.getEndPosition().relative(curve1.getEndDirection(), bypassLength);
        BezierSegment bezier = new BezierSegment(
                curve1.getEndPosition(), curve1.getEndDirection(), bezierEnd, curve1.getEndDirection());
        segments.add(bezier);

        // Second curve: turn back the other way
        CurveSegment curve2 = new CurveSegment(bezier.getEndPosition(), bezier.getEndDirection(), radius, !turnLeft, 0);
        segments.add(curve2);

        return segments;
    }

}
