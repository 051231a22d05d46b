package com.prilevik.railwaysuntold.worldgen.placement.analyzer;

import com.prilevik.railwaysuntold.worldgen.placement.companion.CompanionSegmentSpec;
import com.prilevik.railwaysuntold.worldgen.placement.companion.DeferredCompanionQueue;
import com.prilevik.railwaysuntold.worldgen.tracking.BoundarySegmentData;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Geometric crossing tests between a proposed track path and existing track, in plan view
 * (X/Z) with a vertical clearance: tracks that pass at least {@link #VERTICAL_CLEARANCE} blocks
 * above or below each other do not cross.
 *
 * <p>Existing track is either a registered {@link BoundarySegmentData.ConnectedSegment} (its
 * sampled curve when it has one, else its chord) or a pending segment: companion track queued in
 * {@link DeferredCompanionQueue} but not placed yet.
 */
public final class CrossingDetectionService {

    /** Vertical separation at which two tracks pass over/under each other without conflict. */
    public static final int VERTICAL_CLEARANCE = 5;

    private static final double EPS = 1e-9;

    private CrossingDetectionService() {
    }

    /** A crossing between a proposed path and existing track. {@code existingSegment} is null for pending track. */
    public record CrossingInfo(
            BlockPos crossingPoint,
            int existingTrackY,
            int proposedTrackY,
            Direction existingDirection,
            boolean isPerpendicular,
            @Nullable BoundarySegmentData.ConnectedSegment existingSegment) {
    }

    /** Outcome of the pending-segment check. */
    public record PendingCheckResult(boolean found, @Nullable CrossingInfo crossingInfo) {
        static final PendingCheckResult NONE = new PendingCheckResult(false, null);
    }

    /**
     * Checks the proposed chord against pending (queued, not yet placed) companion segments whose
     * bounds touch any of {@code chunks}.
     */
    public static PendingCheckResult checkPendingSegments(ServerLevel level, Set<ChunkPos> chunks,
                                                          BlockPos start, BlockPos end, Direction direction) {
        for (CompanionSegmentSpec.Pending pending : DeferredCompanionQueue.pendingIn(level, chunks)) {
            BlockPos[] chord = DeferredCompanionQueue.chordOf(pending.spec());
            CrossingInfo info = intersect(List.of(start, end), List.of(chord[0], chord[1]), direction, null);
            if (info != null) {
                return new PendingCheckResult(true, info);
            }
        }
        return PendingCheckResult.NONE;
    }

    /** Checks the proposed chord {@code start -> end} against an existing segment. */
    @Nullable
    public static CrossingInfo checkSegmentIntersection(BlockPos start, BlockPos end, Direction direction,
                                                        BoundarySegmentData.ConnectedSegment existing) {
        return intersect(List.of(start, end), geometryOf(existing), direction, existing);
    }

    /**
     * Checks a proposed path given as positions (a sampled curve from {@code start} to
     * {@code end}) against an existing segment.
     */
    @Nullable
    public static CrossingInfo checkPathIntersection(List<BlockPos> positions, BlockPos start, BlockPos end,
                                                     Direction direction,
                                                     BoundarySegmentData.ConnectedSegment existing) {
        List<BlockPos> path = positions == null || positions.size() < 2 ? List.of(start, end) : positions;
        return intersect(path, geometryOf(existing), direction, existing);
    }

    private static List<BlockPos> geometryOf(BoundarySegmentData.ConnectedSegment segment) {
        if (segment.curvePositions != null && segment.curvePositions.size() >= 2) {
            return segment.curvePositions;
        }
        return List.of(segment.start, segment.end);
    }

    /**
     * First crossing, in proposed-path order, between two polylines. Steps of the proposed path
     * that properly cross or run along (collinear overlap) a step of the existing one count;
     * touching at an end point (joining track) does not.
     */
    @Nullable
    static CrossingInfo intersect(List<BlockPos> proposed, List<BlockPos> existing, Direction direction,
                                  @Nullable BoundarySegmentData.ConnectedSegment segment) {
        for (int i = 1; i < proposed.size(); i++) {
            BlockPos a = proposed.get(i - 1);
            BlockPos b = proposed.get(i);
            for (int j = 1; j < existing.size(); j++) {
                BlockPos c = existing.get(j - 1);
                BlockPos d = existing.get(j);
                double[] hit = crossing(a, b, c, d);
                if (hit == null) {
                    continue;
                }
                double t = hit[0];
                double u = hit[1];
                // Touching at either path's overall end is a join, not a crossing.
                if ((i == 1 && t <= EPS) || (i == proposed.size() - 1 && t >= 1 - EPS)
                        || (j == 1 && u <= EPS) || (j == existing.size() - 1 && u >= 1 - EPS)) {
                    continue;
                }
                int proposedY = (int) Math.round(a.getY() + (b.getY() - a.getY()) * t);
                int existingY = (int) Math.round(c.getY() + (d.getY() - c.getY()) * u);
                if (Math.abs(proposedY - existingY) >= VERTICAL_CLEARANCE) {
                    continue;
                }
                BlockPos point = new BlockPos(
                        (int) Math.round(a.getX() + (b.getX() - a.getX()) * t), existingY,
                        (int) Math.round(a.getZ() + (b.getZ() - a.getZ()) * t));
                Direction existingDir = Direction.getNearest(d.getX() - c.getX(), 0, d.getZ() - c.getZ());
                if (existingDir.getAxis().isVertical()) {
                    existingDir = direction;
                }
                boolean perpendicular = hit[2] == 0 && existingDir.getAxis() != direction.getAxis();
                return new CrossingInfo(point, existingY, proposedY, existingDir, perpendicular, segment);
            }
        }
        return null;
    }

    /**
     * Plan-view intersection of steps a-b and c-d: {t along a-b, u along c-d, collinear flag},
     * or null. Both parameters lie in [0, 1] (step ends included, so crossings at the sample
     * points of a polyline are found); collinear steps count when they overlap by more than a point.
     */
    @Nullable
    private static double[] crossing(BlockPos a, BlockPos b, BlockPos c, BlockPos d) {
        double rx = b.getX() - a.getX();
        double rz = b.getZ() - a.getZ();
        double sx = d.getX() - c.getX();
        double sz = d.getZ() - c.getZ();
        double qx = c.getX() - a.getX();
        double qz = c.getZ() - a.getZ();
        double denom = rx * sz - rz * sx;
        double qxr = qx * rz - qz * rx;
        if (Math.abs(denom) < EPS) {
            if (Math.abs(qxr) > EPS) {
                return null;
            }
            double rr = rx * rx + rz * rz;
            if (rr < EPS) {
                return null;
            }
            double t0 = (qx * rx + qz * rz) / rr;
            double t1 = t0 + (sx * rx + sz * rz) / rr;
            double lo = Math.max(0, Math.min(t0, t1));
            double hi = Math.min(1, Math.max(t0, t1));
            if (hi - lo <= EPS) {
                return null;
            }
            double mid = (lo + hi) / 2;
            double ss = sx * sx + sz * sz;
            double u = ss < EPS ? 0 : ((a.getX() + rx * mid - c.getX()) * sx + (a.getZ() + rz * mid - c.getZ()) * sz) / ss;
            return new double[] {mid, u, 1};
        }
        double t = (qx * sz - qz * sx) / denom;
        double u = qxr / denom;
        if (t < -EPS || t > 1 + EPS || u < -EPS || u > 1 + EPS) {
            return null;
        }
        return new double[] {t, u, 0};
    }
}
