package com.prilevik.railwaysuntold.worldgen.planner.terrain.strategy;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.core.TrackLogger;
import com.prilevik.railwaysuntold.worldgen.planner.BezierSegment;
import com.prilevik.railwaysuntold.worldgen.planner.BridgeSegment;
import com.prilevik.railwaysuntold.worldgen.planner.PathSegment;
import com.prilevik.railwaysuntold.worldgen.planner.terrain.TerrainStrategyContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Strategy builder for OPEN zones: straight Bezier stretches broken at inflection points,
 * or a sloping bridge when the terrain drops off below the track.
 */
public class OpenTerrainBuilder extends TerrainStrategyBuilder {

    /**
     * Reversal breakpoints closer than this to the previous break are dropped.
     */
    private static final int MIN_SEGMENT_LENGTH = 12;
    /**
     * A stretch with no accepted breakpoint is force-split after this many blocks.
     */
    private static final int MAX_SEGMENT_LENGTH = 32;
    /**
     * This is the height change in blocks that counts as a direction change. Steep zones raise it
     * to 3.
     */
    private static final int INFLECTION_THRESHOLD = 2;

    /** Strategies for OPEN zones. */
    public enum OpenStrategy {
        BEZIER,
        BRIDGE_SLOPE_DOWN
    }

    public OpenTerrainBuilder(TerrainStrategyContext ctx) {
        super(ctx);
    }

    @Override
    public List<PathSegment> buildSegments(Set<String> excludedStrategies) {
        List<OpenStrategy> viable = new ArrayList<>();

        // BEZIER is added first, so BRIDGE_SLOPE_DOWN is built only when BEZIER is excluded.
        if (!excludedStrategies.contains("BEZIER")) {
            viable.add(OpenStrategy.BEZIER);
        }
        // BRIDGE_SLOPE_DOWN is appropriate only when terrain is clearly below the track
        if (!excludedStrategies.contains("BRIDGE_SLOPE_DOWN") && isDownwardSlope()) {
            viable.add(OpenStrategy.BRIDGE_SLOPE_DOWN);
        }

        if (viable.isEmpty()) return List.of();

        OpenStrategy chosen = viable.get(0);
        lastUsedStrategy = chosen.name();
        return buildSegments(chosen);
    }

    private List<PathSegment> buildSegments(OpenStrategy strategy) {
        return switch (strategy) {
            case BEZIER -> createOpenSegments();
            case BRIDGE_SLOPE_DOWN -> createBridgeSlopeDownSegments();
        };
    }

    private boolean isDownwardSlope() {
        // The average must be more than 3 blocks below the track. With the track at 70, 66
        // qualifies but 67 does not.
        return ctx.zone().getAvgHeight() < ctx.currentHeight() - 3;
    }

    /**
     * Builds a single bridge that slopes down toward the zone's average height,
     * with the drop limited by the max slope ratio.
     */
    private List<PathSegment> createBridgeSlopeDownSegments() {
        BlockPos pos = ctx.currentPos();
        Direction dir = ctx.currentDir();
        int trackHeight = ctx.currentHeight();

        double maxSlope = RailwaysUntoldConfig.getMaxSlopeRatio();
        int targetHeight = ctx.zone().getAvgHeight();
        int elevationDrop = trackHeight - targetHeight;

        // Bridge spans the zone, at least 16 and at most 128 blocks
        int segmentLength = Math.max(16, ctx.zone().getLength());
        // Example: drop 20 over a 40-block zone with maxSlope 0.25 allows (int)10.0 = 10, so the
        // drop is clamped to 10.
        segmentLength = Math.min(segmentLength, 128);

        // Safety: enforce maxSlope for actual total length
        int maxDropForLength = (int) (segmentLength * maxSlope);
        if (elevationDrop > maxDropForLength) {
            elevationDrop = maxDropForLength;
        }

        TrackLogger.info("[TERRAIN-PLANNER] Open bridge slope down: drop={}, length={}",
            elevationDrop, segmentLength);
        return List.of(new BridgeSegment(pos, dir, segmentLength, -elevationDrop));
    }

    /**
     * Creates Bezier segments that break at inflection points in the height profile.
     * Each segment runs in a straight line - an inflection point
     * is where segments can change pitch independently.
     */
    private List<PathSegment> createOpenSegments() {
        int totalLength = ctx.zone().getLength();
        List<PathSegment> segments = new ArrayList<>();
        Direction dir = ctx.currentDir();
        int[] heightProfile = ctx.scan().getHeightProfile();
        int zoneStart = ctx.zone().getStartOffset();

        // Find inflection points: local minima/maxima in the height profile.
        List<Integer> breakpoints = findInflectionPoints(heightProfile, zoneStart, totalLength);

        // Build segments ending at each inflection point, in order along the track.
        BlockPos pos = ctx.currentPos();
        // Breakpoints are offsets from the zone start, while pos advances from the current
        // position. The segLen check skips repeated or non-increasing offsets.
        int offset = 0;
        for (int bp : breakpoints) {
            int segLen = bp - offset;
            if (segLen <= 0) continue;
            BlockPos endPos = pos.relative(dir, segLen);
            segments.add(new BezierSegment(pos, dir, endPos, dir));
            pos = endPos;
            offset = bp;
        }

        // Final remaining segment (last piece beyond the last inflection point, or the whole zone
        // if no inflection points were found)
        int remaining = totalLength - offset;
        // A zone of length zero or less with no breakpoints yields an empty list.
        if (remaining > 0) {
            BlockPos endPos = pos.relative(dir, remaining);
            segments.add(new BezierSegment(pos, dir, endPos, dir));
        }

        return segments;
    }

    /**
     * Finds inflection points in the height profile within the zone.
     * Returns per-block offsets (from zone start) where the profile changes direction
     * (local minima/maxima) and segments can break independently.
     * Long stretches without a reversal are also split.
     */
    private List<Integer> findInflectionPoints(int[] heightProfile, int zoneStart, int zoneLength) {
        List<Integer> points = new ArrayList<>();
        // The end is clamped to the profile length, so a profile shorter than the zone is only
        // read as far as it goes. Fewer than 20 readable blocks gives no breakpoints.
        int zoneEnd = Math.min(zoneStart + zoneLength, heightProfile.length);
        if (zoneEnd - zoneStart < 20) return points;

        // Steeper overall terrain uses a higher reversal threshold
        int threshold = INFLECTION_THRESHOLD;
        int safeEnd = Math.min(zoneEnd - 1, heightProfile.length - 1);
        int overallChange = Math.abs(heightProfile[safeEnd] - heightProfile[zoneStart]);
        // The slope ratio divides by zoneLength, not by the clamped span. Example: a change of 12
        // over 32 blocks is 0.375, which exceeds 0.25, so the threshold becomes 3.
        double slopeRatio = (double) overallChange / Math.max(1, zoneLength);
        if (slopeRatio > RailwaysUntoldConfig.getMaxSlopeRatio()) {
            threshold = 3;
        }

        // lastBreak is an offset from the zone start, while lastExtreme is an index into the
        // profile.
        int lastBreak = 0;
        int lastExtreme = zoneStart;
        int lastExtremeHeight = heightProfile[zoneStart];
        int direction = 0; // 0 = unknown, 1 = going up, -1 = going down

        for (int i = zoneStart + 1; i < zoneEnd; i++) {
            int h = heightProfile[i];
            int diff = h - lastExtremeHeight;

            // Until the height first moves threshold blocks away from the zone start, no direction
            // is known and no reversal can be seen.
            if (direction == 0) {
                if (Math.abs(diff) >= threshold) {
                    direction = diff > 0 ? 1 : -1;
                    lastExtreme = i;
                    lastExtremeHeight = h;
                }
                continue;
            }

            // Continue in same direction — track the running extreme
            if (direction > 0 && h > lastExtremeHeight || direction < 0 && h < lastExtremeHeight) {
                lastExtreme = i;
                lastExtremeHeight = h;
                continue;
            }

            // Possible direction reversal
            int reversal = h - lastExtremeHeight;
            // Counter-moves smaller than threshold neither break nor move the extreme.
            if (Math.abs(reversal) >= threshold) {
                // Real reversal: place breakpoint at the extreme, reverse direction
                int offsetFromZoneStart = lastExtreme - zoneStart;
                int distFromLastBreak = offsetFromZoneStart - lastBreak;
                int distToEnd = zoneLength - offsetFromZoneStart;
                // The break goes at the extreme, not at i. It is skipped if it falls within 12
                // blocks of the last break or within 8 of the zone end, but the direction still
                // flips.
                if (distFromLastBreak >= MIN_SEGMENT_LENGTH && distToEnd >= 8) {
                    points.add(offsetFromZoneStart);
                    lastBreak = offsetFromZoneStart;
                }
                direction = reversal > 0 ? 1 : -1;
                lastExtreme = i;
                lastExtremeHeight = h;
            }

            // Check if we've gone too long since last breakpoint (for very gradual slopes)
            int distFromLastBreak = i - zoneStart - lastBreak;
            int distToEnd = zoneLength - (i - zoneStart);
            // Forced splits keep gradual slopes at no more than 32 blocks per piece, when at least
            // 12 blocks remain. They also reset the direction to unknown.
            if (distFromLastBreak >= MAX_SEGMENT_LENGTH && distToEnd >= MIN_SEGMENT_LENGTH) {
                points.add(i - zoneStart);
                lastBreak = i - zoneStart;
                direction = 0;
                lastExtreme = i;
                lastExtremeHeight = h;
            }
        }

        // Offsets come out ascending, because i only increases and each break follows lastBreak.
        return points;
    }

}
