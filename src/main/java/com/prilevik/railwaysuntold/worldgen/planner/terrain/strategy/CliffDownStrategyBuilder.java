package com.prilevik.railwaysuntold.worldgen.planner.terrain.strategy;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.core.TrackLogger;
import com.prilevik.railwaysuntold.worldgen.planner.BezierSegment;
import com.prilevik.railwaysuntold.worldgen.planner.BridgeSegment;
import com.prilevik.railwaysuntold.worldgen.planner.ElevatedTunnelSegment;
import com.prilevik.railwaysuntold.worldgen.planner.PathSegment;
import com.prilevik.railwaysuntold.worldgen.planner.terrain.TerrainStrategyContext;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainZoneAnalyzer;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Strategy builder for CLIFF_DOWN zones: bridge, slope down, curve along cliff, curve into tunnel.
 * <p>
 * If a viable bridge landing is found, builds a bridge. Otherwise, descends gradually
 * unless slope down is excluded.
 */
public class CliffDownStrategyBuilder extends TerrainStrategyBuilder {

    /** Strategies for CLIFF_DOWN zones, ordered by FIXED preference. */
    public enum CliffDownStrategy {
        BRIDGE,
        SLOPE_DOWN,
        CURVE_ALONG_CLIFF,
        CURVE_INTO_TUNNEL
    }

    public CliffDownStrategyBuilder(TerrainStrategyContext ctx) {
        super(ctx);
    }

    @Override
    public List<PathSegment> buildSegments(Set<String> excludedStrategies) {
        // Curve strategies need both the global and the terrain curve avoidance settings
        boolean curveAvoidanceEnabled =
                RailwaysUntoldConfig.isAllAvoidanceEnabled()
                        && RailwaysUntoldConfig.isTerrainCurveAvoidanceEnabled();

        // Try bridge to visible landing first
        Optional<BridgeLandingInfo> bridgeLanding = findValidBridgeLanding();
        // Strategy names are matched as the enum constant names. The bridge is taken only when a
        // landing exists and BRIDGE is not excluded.
        if (bridgeLanding.isPresent() && !excludedStrategies.contains("BRIDGE")) {
            lastUsedStrategy = CliffDownStrategy.BRIDGE.name();
            return buildBridgeSegments(bridgeLanding.get());
        }

        // Try slope down (gradual descent)
        if (!excludedStrategies.contains("SLOPE_DOWN")) {
            // SLOPE_DOWN returns whenever it is not excluded, so the curve strategies below run
            // only after SLOPE_DOWN has been excluded.
            lastUsedStrategy = CliffDownStrategy.SLOPE_DOWN.name();
            return buildSlopeDownSegments();
        }

        if (curveAvoidanceEnabled) {
            // Try curve to follow cliff edge
            if (!excludedStrategies.contains("CURVE_ALONG_CLIFF")) {
                lastUsedStrategy = CliffDownStrategy.CURVE_ALONG_CLIFF.name();
                return buildCliffEdgeCurveSegments(false);
            }

            // Try curve into tunnel
            if (!excludedStrategies.contains("CURVE_INTO_TUNNEL")) {
                lastUsedStrategy = CliffDownStrategy.CURVE_INTO_TUNNEL.name();
                // The tunnel length here is a fixed 16. The ravine builder uses at least the zone
                // length instead.
                return buildCurveIntoTunnelSegments(16);
            }
        }

        TrackLogger.warn("[TERRAIN-PLANNER] All cliff-down strategies exhausted (excluded: {})", excludedStrategies);
        // An empty list tells the caller that every cliff-down strategy is used up.
        return List.of();
    }

    /**
     * Builds a gradual slope descent for downward gaps/cliffs.
     * Used when no bridge landing is found.
     */
    private List<PathSegment> buildSlopeDownSegments() {
        BlockPos pos = ctx.currentPos();
        Direction dir = ctx.currentDir();
        TerrainZoneAnalyzer.TerrainZone zone = ctx.zone();
        int trackHeight = ctx.currentHeight();

        double maxSlope = RailwaysUntoldConfig.getMaxSlopeRatio();
        int targetHeight = zone.getAvgHeight();
        int elevationDrop = trackHeight - targetHeight;

        // A zone average at or above the track height needs no descent, so a flat 16-block Bezier
        // segment is used.
        if (elevationDrop <= 0) {
            // No elevation change needed - just build a straight segment
            return List.of(new BezierSegment(pos, dir, pos.relative(dir, 16), dir));
        }

        // Calculate minimum length needed to stay within maxSlope ratio
        int minLengthForSlope = (int) Math.ceil(elevationDrop / maxSlope);

        // At least 16 blocks
        int segmentLength = Math.max(16, minLengthForSlope);

        // Cap at the zone length plus a small margin
        segmentLength = Math.min(segmentLength, zone.getLength() + 8);

        // Hard cap for safety: slope segments should never be very long
        segmentLength = Math.min(segmentLength, 128);

        // Verify the slope doesn't exceed maxSlope for the actual segment length
        int maxDropForLength = (int) (segmentLength * maxSlope);
        // The caps above can shorten the segment below what the full drop needs, so the drop is
        // clamped instead. Example: drop 10 with maxSlope 0.25 needs 40 blocks; a 16-block zone
        // caps the length at 24, so the drop becomes (int)(24 * 0.25) = 6. The track then ends
        // above the zone average. With maxSlope 0 the ceil of Infinity casts to Integer.MAX_VALUE,
        // the caps apply, and the drop becomes 0.
        if (elevationDrop > maxDropForLength) {
            // Need to limit drop to what the segment length can support
            elevationDrop = maxDropForLength;
        }

        TrackLogger.info("[TERRAIN-PLANNER] Slope down: drop={}, length={}, solid={}",
            elevationDrop, segmentLength, zone.getSolidPercentage() >= 0.5);

        // Use tunnel if terrain is solid, bridge otherwise
        boolean isSolid = zone.getSolidPercentage() >= 0.5;
        if (isSolid) {
            // The drop is passed negated, because these segments take a signed height change.
            return List.of(new ElevatedTunnelSegment(pos, dir, segmentLength, -elevationDrop));
        } else {
            return List.of(new BridgeSegment(pos, dir, segmentLength, -elevationDrop));
        }
    }
}
