package com.prilevik.railwaysuntold.worldgen.planner.noise;

import com.prilevik.railwaysuntold.worldgen.terrain.NoiseStructureScanner;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Long-range route of a head, worked out from the world's noise before the chunks exist:
 * straight legs between the corners of a terrain-following corridor, each with elevation
 * advice (bridge, tunnel, crossing under) and the track heights advised at its ends, plus
 * the structures predicted near the route. The local planner follows the leg it is on.
 */
public final class CoarseRoute {

    /** Heads further than this from every leg are off the route. */
    public static final int MAX_OFF_ROUTE_DISTANCE = 64;

    /** Elevation advice for a leg. */
    public enum WaypointType {
        /** The leg crosses water or a gap: stay up at the advised height. */
        BRIDGE,
        /** The leg crosses a ridge: cut through at the advised height. */
        TUNNEL,
        /** The leg passes below a predicted city: stay under it at the advised height. */
        CROSSING_UNDER
    }

    /** Straight-line geometry of a leg; {@code startDirection} is its dominant cardinal heading. */
    public record SegmentGeometry(BlockPos start, BlockPos end, Direction startDirection) {}

    /** Elevation advice of a leg and the track heights advised at both ends. */
    public record SegmentElevation(@Nullable WaypointType elevationAdvice, int advisedStartY, int advisedEndY) {}

    /** One leg of the route. */
    public record CoarseSegment(SegmentGeometry geometry, SegmentElevation elevation) {}

    private final List<CoarseSegment> segments;
    private final BlockPos target;
    private final List<NoiseStructureScanner.PredictedStructure> predictedStructures;

    public CoarseRoute(List<CoarseSegment> segments, BlockPos target,
                       List<NoiseStructureScanner.PredictedStructure> predictedStructures) {
        this.segments = List.copyOf(segments);
        this.target = target;
        this.predictedStructures = List.copyOf(predictedStructures);
    }

    public List<CoarseSegment> getSegments() {
        return segments;
    }

    public BlockPos getTarget() {
        return target;
    }

    public List<NoiseStructureScanner.PredictedStructure> getPredictedStructures() {
        return predictedStructures;
    }

    /**
     * The leg nearest to {@code pos} (horizontal distance to the leg's line), or null when the
     * position is more than {@link #MAX_OFF_ROUTE_DISTANCE} blocks from every leg. On a tie the
     * later leg wins, so a head at a corner follows the leg ahead.
     */
    @Nullable
    public CoarseSegment getSegmentForPosition(BlockPos pos) {
        CoarseSegment best = null;
        double bestDist = MAX_OFF_ROUTE_DISTANCE;
        for (CoarseSegment segment : segments) {
            double d = distanceToLeg(pos, segment.geometry().start(), segment.geometry().end());
            if (d <= bestDist) {
                bestDist = d;
                best = segment;
            }
        }
        return best;
    }

    private static double distanceToLeg(BlockPos p, BlockPos a, BlockPos b) {
        double dx = b.getX() - a.getX();
        double dz = b.getZ() - a.getZ();
        double lenSq = dx * dx + dz * dz;
        double t = lenSq <= 0 ? 0 : ((p.getX() - a.getX()) * dx + (p.getZ() - a.getZ()) * dz) / lenSq;
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(p.getX() - (a.getX() + t * dx), p.getZ() - (a.getZ() + t * dz));
    }

    @Override
    public String toString() {
        return "CoarseRoute[" + segments.size() + " legs -> " + target.toShortString() + "]";
    }
}
