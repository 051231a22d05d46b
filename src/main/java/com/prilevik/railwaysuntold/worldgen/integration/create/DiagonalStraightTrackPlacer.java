package com.prilevik.railwaysuntold.worldgen.integration.create;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.trains.track.BezierConnection;
import com.prilevik.railwaysuntold.util.chunk.ChunkVerificationUtil;
import com.prilevik.railwaysuntold.util.spatial.DiagonalDirection;
import com.prilevik.railwaysuntold.worldgen.backend.DiagonalPlacementResult;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.BezierSegmentExtractor;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.CreateTrackUtil;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.DirectGraphConnector;
import com.prilevik.railwaysuntold.worldgen.integration.deferred.GraphRepairQueue;
import com.prilevik.railwaysuntold.worldgen.tracking.BoundarySegmentData;
import com.prilevik.railwaysuntold.worldgen.tracking.ConnectedBoundaryTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Places a diagonal run of Create track, wired into the track graph. A flat run is one block per
 * diagonal step from {@code start} to {@code end}, each joined to the next at their shared corner.
 * Diagonal track blocks cannot slope, so a sloped run is diagonal track blocks at both ends holding
 * one straight {@code BezierConnection} between them.
 */
public final class DiagonalStraightTrackPlacer {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Diagonal steps a sloped run needs: with fewer, its curve would have no length to climb over. */
    private static final int MIN_SLOPED_STEPS = 2;

    private DiagonalStraightTrackPlacer() {}

    /** Places the run, flat or sloped, and records it as the head's main line. */
    public static DiagonalPlacementResult place(ServerLevel level, BlockPos start, BlockPos end,
                                                DiagonalDirection diagonal, @Nullable UUID headId) {
        boolean sloped = start.getY() != end.getY();
        if (!isDiagonalRun(start, end.atY(start.getY()), diagonal)
            || (sloped && Math.abs(end.getX() - start.getX()) < MIN_SLOPED_STEPS)) {
            LOGGER.warn("[TRACK-BACKEND] Not a {} run: {} -> {}", diagonal, start, end);
            return DiagonalPlacementResult.failure();
        }
        if (!ChunkVerificationUtil.areBoundingBoxChunksLoaded(level, start, end)) {
            return DiagonalPlacementResult.needsRetry();
        }
        if (sloped) {
            return placeSloped(level, start, end, diagonal, headId);
        }
        List<BlockPos> footprint = placeRun(level, start, end, diagonal);
        ConnectedBoundaryTracker.confirmSegment(level, start, end,
            BoundarySegmentData.ConnectionType.STRAIGHT, footprint, headId);
        return DiagonalPlacementResult.success(end, null);
    }

    /**
     * A sloped run: the curve leaves the front corner of the diagonal block at {@code start} and
     * reaches the back corner of the one at {@code end}, both along the diagonal.
     */
    private static DiagonalPlacementResult placeSloped(ServerLevel level, BlockPos start, BlockPos end,
                                                       DiagonalDirection diagonal, @Nullable UUID headId) {
        Vec3 axis = new Vec3(diagonal.getStepX(), 0, diagonal.getStepZ());
        BlockState track = CreateTrackUtil.getDiagonalTrack(diagonal);
        BezierConnection curve = BezierConnectionPlacer.connect(level, start, axis, track, end, axis, track);
        ConnectedBoundaryTracker.confirmSegment(level, start, end, BoundarySegmentData.ConnectionType.BEZIER,
            BezierConnectionPlacer.extractCurvePositions(curve, start), headId);
        return DiagonalPlacementResult.success(end, curve, BezierSegmentExtractor.extractSegments(curve));
    }

    /** Whether {@code end} lies an equal number of blocks along x and z from {@code start} the diagonal's way, level with it. */
    static boolean isDiagonalRun(BlockPos start, BlockPos end, DiagonalDirection diagonal) {
        int dx = (end.getX() - start.getX()) * diagonal.getStepX();
        int dz = (end.getZ() - start.getZ()) * diagonal.getStepZ();
        return dx == dz && dx >= 0 && start.getY() == end.getY();
    }

    /** Lays the blocks of a checked run and wires it; returns the blocks in order. */
    static List<BlockPos> placeRun(ServerLevel level, BlockPos start, BlockPos end, DiagonalDirection diagonal) {
        int steps = Math.abs(end.getX() - start.getX());
        BlockState track = CreateTrackUtil.getDiagonalTrack(diagonal);
        List<BlockPos> footprint = new ArrayList<>(steps + 1);
        for (int i = 0; i <= steps; i++) {
            BlockPos pos = start.offset(diagonal.getStepX() * i, 0, diagonal.getStepZ() * i);
            CreateTrackUtil.placeTrack(level, pos, track);
            footprint.add(pos);
        }
        if (!DirectGraphConnector.connectDiagonalDirect(level, start, end, diagonal)) {
            GraphRepairQueue.enqueue(level, start, end, "diagonal-wiring");
        }
        return footprint;
    }
}
