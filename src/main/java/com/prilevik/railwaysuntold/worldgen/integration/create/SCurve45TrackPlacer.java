package com.prilevik.railwaysuntold.worldgen.integration.create;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.util.chunk.ChunkVerificationUtil;
import com.prilevik.railwaysuntold.util.placement.SCurve45Geometry;
import com.prilevik.railwaysuntold.util.spatial.DiagonalDirection;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.CreateTrackUtil;
import com.prilevik.railwaysuntold.worldgen.tracking.BoundarySegmentData;
import com.prilevik.railwaysuntold.worldgen.tracking.ConnectedBoundaryTracker;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * 45° transitions of Create track between a cardinal heading and a diagonal, and whole 45°
 * S-curves (onto the diagonal, a diagonal run, back onto the heading) shifting the line sideways.
 */
public final class SCurve45TrackPlacer {

    private static final Logger LOGGER = LogUtils.getLogger();

    private SCurve45TrackPlacer() {}

    /** Outcome of {@link #place}: the two curves (Create {@code BezierConnection}s) and the end block. */
    public static final class SCurve45Result {
        public final boolean success;
        public final List<Object> connections;
        @Nullable
        public final BlockPos endpoint;

        private SCurve45Result(boolean success, List<Object> connections, @Nullable BlockPos endpoint) {
            this.success = success;
            this.connections = connections;
            this.endpoint = endpoint;
        }

        static SCurve45Result failure() {
            return new SCurve45Result(false, List.of(), null);
        }
    }

    /** The curve from the cardinal track block {@code start} onto the diagonal track block {@code end}; null on failure. */
    @Nullable
    public static Object placeFirst45Curve(ServerLevel level, BlockPos start, Direction cardinal,
                                           BlockPos end, DiagonalDirection diagonal) {
        if (!ChunkVerificationUtil.areBoundingBoxChunksLoaded(level, start, end)) return null;
        return BezierConnectionPlacer.connect(level, start, Vec3.atLowerCornerOf(cardinal.getNormal()),
            CreateTrackUtil.getStraightTrack(cardinal), end, diagonalAxis(diagonal), CreateTrackUtil.getDiagonalTrack(diagonal));
    }

    /** The curve from the diagonal track block {@code start} back onto the cardinal track block {@code end}; null on failure. */
    @Nullable
    public static Object placeSecond45Curve(ServerLevel level, BlockPos start, DiagonalDirection diagonal,
                                            BlockPos end, Direction cardinal) {
        if (!ChunkVerificationUtil.areBoundingBoxChunksLoaded(level, start, end)) return null;
        return BezierConnectionPlacer.connect(level, start, diagonalAxis(diagonal),
            CreateTrackUtil.getDiagonalTrack(diagonal), end, Vec3.atLowerCornerOf(cardinal.getNormal()),
            CreateTrackUtil.getStraightTrack(cardinal));
    }

    /**
     * A whole S-curve from {@code start} heading {@code direction}, shifted to the left or right:
     * arcs of {@code radius} (geometry of {@link SCurve45Geometry}) around a diagonal run of
     * {@code diagonalLength} steps. Diagonal track cannot slope, so the arcs share the elevation
     * change. Each piece is recorded for {@code headId}, as auxiliary track when {@code auxiliary}.
     */
    public static SCurve45Result place(ServerLevel level, BlockPos start, Direction direction, int radius,
                                       int diagonalLength, boolean shiftLeft, int elevationChange,
                                       @Nullable UUID headId, boolean auxiliary) {
        DiagonalDirection diagonal = DiagonalDirection.from45Turn(direction, shiftLeft);
        int entryRise = elevationChange / 2;
        BlockPos firstEnd = SCurve45Geometry.calculateFirstCurveEnd(start, direction, shiftLeft, radius, entryRise);
        BlockPos runEnd = firstEnd.offset(diagonal.getStepX() * diagonalLength, 0, diagonal.getStepZ() * diagonalLength);
        BlockPos end = SCurve45Geometry.calculateEndpoint(start, direction, shiftLeft, radius, diagonalLength, elevationChange);
        if (!ChunkVerificationUtil.areBoundingBoxChunksLoaded(level, start, end)) {
            return SCurve45Result.failure();
        }
        Object first = placeFirst45Curve(level, start, direction, firstEnd, diagonal);
        if (first == null) return SCurve45Result.failure();
        record(level, start, firstEnd, BoundarySegmentData.ConnectionType.BEZIER,
            BezierConnectionPlacer.extractCurvePositions(first, start), headId, auxiliary);
        if (diagonalLength > 0) {
            record(level, firstEnd, runEnd, BoundarySegmentData.ConnectionType.STRAIGHT,
                DiagonalStraightTrackPlacer.placeRun(level, firstEnd, runEnd, diagonal), headId, auxiliary);
        }
        Object second = placeSecond45Curve(level, runEnd, diagonal, end, direction);
        if (second == null) {
            LOGGER.warn("[TRACK-BACKEND] S-curve from {} stopped after its first arc", start);
            return SCurve45Result.failure();
        }
        record(level, runEnd, end, BoundarySegmentData.ConnectionType.BEZIER,
            BezierConnectionPlacer.extractCurvePositions(second, runEnd), headId, auxiliary);
        return new SCurve45Result(true, List.of(first, second), end);
    }

    private static Vec3 diagonalAxis(DiagonalDirection diagonal) {
        return new Vec3(diagonal.getStepX(), 0, diagonal.getStepZ());
    }

    private static void record(ServerLevel level, BlockPos from, BlockPos to, BoundarySegmentData.ConnectionType type,
                               List<BlockPos> footprint, @Nullable UUID headId, boolean auxiliary) {
        if (auxiliary) {
            ConnectedBoundaryTracker.confirmAuxiliarySegment(level, from, to, type, footprint, headId);
        } else {
            ConnectedBoundaryTracker.confirmSegment(level, from, to, type, footprint, headId);
        }
    }
}
