package com.prilevik.railwaysuntold.worldgen.integration.create;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.trains.track.BezierConnection;
import com.prilevik.railwaysuntold.util.chunk.ChunkVerificationUtil;
import com.prilevik.railwaysuntold.worldgen.backend.BezierConnectionResult;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.BezierSegmentExtractor;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.CreateTrackUtil;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.DirectGraphConnector;
import com.prilevik.railwaysuntold.worldgen.integration.deferred.GraphRepairQueue;
import com.prilevik.railwaysuntold.worldgen.placement.SegmentFinalizer;
import com.prilevik.railwaysuntold.worldgen.placement.placer.BezierPlacementRequest;
import com.prilevik.railwaysuntold.worldgen.tracking.BoundarySegmentData;
import com.prilevik.railwaysuntold.worldgen.tracking.ConnectedBoundaryTracker;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Places Create curves: track blocks at both ends holding one {@code BezierConnection} (which
 * lays fake track over the cells between), joined into the track graph.
 */
public final class BezierConnectionPlacer {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    /** Curve samples per block of length when listing the cells it passes over. */
    private static final int SAMPLES_PER_BLOCK = 8;

    private BezierConnectionPlacer() {}

    /**
     * Places the curve of a request: it leaves {@code start} along its start direction and reaches
     * {@code end} (raised by the elevation change) heading along its end direction. The end must lie
     * ahead of the start and the start behind the end. The segment is recorded for the request's head.
     */
    public static BezierConnectionResult place(ServerLevel level, BezierPlacementRequest request) {
        BlockPos start = request.start;
        BlockPos end = new BlockPos(request.end.getX(), start.getY() + request.elevationChange, request.end.getZ());
        Direction from = request.startDirection;
        Direction to = request.endDirection;
        Vec3 chord = Vec3.atLowerCornerOf(end.subtract(start));
        if (from.getAxis() == Direction.Axis.Y || to.getAxis() == Direction.Axis.Y
            || chord.dot(Vec3.atLowerCornerOf(from.getNormal())) <= 0
            || chord.dot(Vec3.atLowerCornerOf(to.getNormal())) <= 0) {
            LOGGER.warn("[TRACK-BACKEND] Curve cannot be laid: {}", request);
            return BezierConnectionResult.failure();
        }
        if (!ChunkVerificationUtil.areBoundingBoxChunksLoaded(level, start, end)) {
            return BezierConnectionResult.needsRetry();
        }
        BezierConnection curve = connect(level, start, Vec3.atLowerCornerOf(from.getNormal()),
            CreateTrackUtil.getStraightTrack(from), end, Vec3.atLowerCornerOf(to.getNormal()),
            CreateTrackUtil.getStraightTrack(to));
        List<BlockPos> footprint = extractCurvePositions(curve, start);
        if (request.auxiliaryOwnership) {
            ConnectedBoundaryTracker.confirmAuxiliarySegment(level, start, end,
                BoundarySegmentData.ConnectionType.BEZIER, footprint, request.headId);
        } else {
            ConnectedBoundaryTracker.confirmSegment(level, start, end,
                BoundarySegmentData.ConnectionType.BEZIER, footprint, request.headId);
        }
        return BezierConnectionResult.success(curve, BezierSegmentExtractor.extractSegments(curve));
    }

    /**
     * Lays a curve between two track blocks and hands it to the segment finaliser, which wires it
     * at once or, while an end has no track block entity yet, once it has. Each end gets
     * {@code state} unless real track is there already; {@code axis} is the track's direction there
     * pointing into the curve at the start and out of it at the end (cardinal unit, or diagonal (±1, 0, ±1)).
     */
    static BezierConnection connect(ServerLevel level, BlockPos start, Vec3 startAxis, BlockState startState,
                                    BlockPos end, Vec3 endAxis, BlockState endState) {
        CreateTrackUtil.placeTrack(level, start, startState);
        CreateTrackUtil.placeTrack(level, end, endState);
        CreateTrackUtil.holdCurves(level, start);
        CreateTrackUtil.holdCurves(level, end);
        Vec3 into = endAxis.scale(-1.0);
        BezierConnection curve = new BezierConnection(Couple.create(start.immutable(), end.immutable()),
            Couple.create(Vec3.atBottomCenterOf(start).add(startAxis.scale(0.5)), Vec3.atBottomCenterOf(end).add(into.scale(0.5))),
            Couple.create(startAxis, into), Couple.create(UP, UP), true, false, CreateTrackUtil.trackMaterial());

        boolean wired = DirectGraphConnector.ensurePieceInGraph(level, start, startAxis);
        SegmentFinalizer.finalizeConnection(level, start, end, curve);
        wired &= DirectGraphConnector.ensurePieceInGraph(level, end, endAxis);
        if (!wired) {
            GraphRepairQueue.enqueue(level, start, end, "curve-wiring");
        }
        return curve;
    }

    /**
     * The cells a Create curve passes over, in order from {@code start} (the block at either end
     * of the curve) to the other end, both end blocks included. Null for anything but a Create curve.
     */
    @Nullable
    public static List<BlockPos> extractCurvePositions(Object connection, BlockPos start) {
        if (!(connection instanceof BezierConnection curve)) return null;
        if (!curve.bePositions.getFirst().equals(start) && curve.bePositions.getSecond().equals(start)) {
            curve = curve.secondary();
        }
        Set<BlockPos> cells = new LinkedHashSet<>();
        cells.add(curve.bePositions.getFirst());
        int samples = Math.max(2, (int) Math.ceil(curve.getLength() * SAMPLES_PER_BLOCK));
        for (int i = 0; i <= samples; i++) {
            Vec3 point = curve.getPosition(i / (double) samples);
            cells.add(BlockPos.containing(point.x, point.y + 0.01, point.z));
        }
        cells.add(curve.bePositions.getSecond());
        return new ArrayList<>(cells);
    }
}
