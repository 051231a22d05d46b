package com.prilevik.railwaysuntold.worldgen.tracking;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * Runtime "is the track we're about to build valid" checks.
 * Composes {@link ConnectedBoundaryTracker} + {@link SegmentGeometryUtil}.
 *
 * <p><b>Debug/verbose tool, off by default.</b> The placement check does nothing unless
 * verbose logging is on.
 */
public final class PlacedTrackInvariants {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Y slack for the overlap match. */
    private static final int OVERLAP_Y_TOLERANCE = 3;

    private PlacedTrackInvariants() {}

    /** Overload: samples the straight start-&gt;end chord. */
    public static void checkBeforePlacing(ServerLevel level, BlockPos start, BlockPos end, UUID headId) {
        checkBeforePlacing(level, start, end, headId, List.of(start, end));
    }

    /**
     * Call just before placing the track for {@code [start,end]}. If the proposed geometry
     * crosses an already-placed segment of the SAME head on the same level, log a
     * {@code [PLACE-OVERLAP]}. The head's TAIL segment is excluded.
     *
     * <p>Overlap is tested against each existing segment's sampled curve
     * ({@link BoundarySegmentData#curvePositions}).
     *
     * <p><b>This guard only logs; it does not repair.</b>
     */
    public static void checkBeforePlacing(ServerLevel level, BlockPos start, BlockPos end, UUID headId,
                                          List<BlockPos> proposedGeometry) {
        // Null inputs skip the check silently, before the config or tracker is consulted.
        if (headId == null || start == null || end == null) {
            return;
        }
        // With verbose logging off, the tracker is never queried, so this costs nothing.
        if (!RailwaysUntoldConfig.isVerboseLoggingEnabled()) {
            return;
        }
        // The tail is looked up once, so a new span that continues the route is not reported for
        // touching it.
        UUID tailId = ConnectedBoundaryTracker.getTailSegmentId(level, headId);
        // The query only prefilters candidates near the span; the per-step Y and crossing tests
        // below still decide.
        for (BoundarySegmentData.ConnectedSegment seg : ConnectedBoundaryTracker.querySegmentsNearSpan(
                level, start, end, 1,
                OVERLAP_Y_TOLERANCE)) {
            if (seg.segmentId.equals(tailId)) continue;    // joins at the shared endpoint - intended
            if (!isSampledOverlay(proposedGeometry, headId, seg)) continue;
            LOGGER.warn("[PLACE-OVERLAP] head {}: new track {} -> {} crosses already-placed {} -> {} "
                    + "(same head, same level) - runtime overlay / route laid over itself",
                    headId, start.toShortString(), end.toShortString(),
                    seg.start.toShortString(), seg.end.toShortString());
            // Only the first crossing is logged per call, even if several segments match.
            return;   // one is enough; don't spam
        }
    }

    /**
     * Same-head sampled overlap of a proposed polyline against an existing segment's curve:
     * any pair of steps whose midpoint Y values are within the tolerance and whose 2D
     * chords properly cross.
     */
    private static boolean isSampledOverlay(List<BlockPos> proposed, UUID headId,
                                            BoundarySegmentData.ConnectedSegment seg) {
        // Segments of other heads never count. headId is non-null here because the public caller
        // returns early on null.
        if (seg == null || !headId.equals(seg.headId)) return false;
        // A polyline with fewer than two points has no step to test.
        if (proposed.size() < 2 || seg.curvePositions.size() < 2) return false;
        for (int i = 1; i < proposed.size(); i++) {
            BlockPos a = proposed.get(i - 1);
            BlockPos b = proposed.get(i);
            for (int j = 1; j < seg.curvePositions.size(); j++) {
                BlockPos c = seg.curvePositions.get(j - 1);
                BlockPos d = seg.curvePositions.get(j);
                // Midpoint Y uses integer division: steps at Y 64 and 67 give 65. Midpoints 4 or
                // more apart never match.
                if (Math.abs((a.getY() + b.getY()) / 2 - (c.getY() + d.getY()) / 2) <= OVERLAP_Y_TOLERANCE
                        && properIntersect(a.getX(), a.getZ(), b.getX(), b.getZ(),
                                c.getX(), c.getZ(), d.getX(), d.getZ())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Overlay test for a straight start->end chord: same owner, the candidate span isn't an
     * endpoint join with the old one, within the vertical gate, and the 2D chords properly cross.
     */
    public static boolean isOverlay(BlockPos newStart, BlockPos newEnd, UUID headId,
                                    BoundarySegmentData.ConnectedSegment seg) {
        if (seg == null || headId == null || !headId.equals(seg.headId)) return false;
        // A span that joins the old one at an endpoint is never an overlay, whatever the crossing
        // test would say.
        if (SegmentGeometryUtil.sharesEndpoint(newStart, newEnd, seg.start, seg.end)) return false;  // endpoint join
        // The segment's Y extent comes from its bounding box, not its curve points.
        if (verticalGap(newStart, newEnd, seg) > OVERLAP_Y_TOLERANCE) return false;
        return properIntersect(newStart.getX(), newStart.getZ(), newEnd.getX(), newEnd.getZ(),
                seg.start.getX(), seg.start.getZ(), seg.end.getX(), seg.end.getZ());
    }

    /** Min vertical distance between the new span's Y extent and the segment's Y extent
     *  (0 when they overlap) - so a flat span miles above a sloped one doesn't match. */
    private static int verticalGap(BlockPos newStart, BlockPos newEnd, BoundarySegmentData.ConnectedSegment seg) {
        int newMin = Math.min(newStart.getY(), newEnd.getY());
        int newMax = Math.max(newStart.getY(), newEnd.getY());
        int segMin = seg.aabb.minY();
        int segMax = seg.aabb.maxY();
        // New span Y 70..72 against segment Y 60..65 gives a gap of 5, which is above the
        // tolerance of 3, so there is no match.
        if (newMax < segMin) return segMin - newMax;
        if (segMax < newMin) return newMin - segMax;
        return 0;
    }

    // --- 2D segment intersection (collinear ignored) ---

    static boolean properIntersect(int ax, int az, int bx, int bz, int cx, int cz, int dx, int dz) {
        // A crossing needs strictly opposite signs on both pairs. A zero from a touching endpoint
        // or collinear overlap returns false.
        long d1 = orient(cx, cz, dx, dz, ax, az);
        long d2 = orient(cx, cz, dx, dz, bx, bz);
        long d3 = orient(ax, az, bx, bz, cx, cz);
        long d4 = orient(ax, az, bx, bz, dx, dz);
        return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0))
                && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0));
    }

    private static long orient(int ox, int oz, int ax, int az, int bx, int bz) {
        // Cross product of (a-o) and (b-o) in X/Z, widened to long so large coordinates can't
        // overflow. For o=(0,0), a=(1,0), b=(0,1) it is 1.
        return (long) (ax - ox) * (bz - oz) - (long) (az - oz) * (bx - ox);
    }
}
