/*
 * Lays a flat straight run of Create track and wires it into the track graph. The three public
 * entry points differ only in how the run is recorded afterwards, and all of them pass into one
 * private routine. That routine checks the geometry and returns a retry result when chunks are
 * unloaded. It then places each block while collecting the footprint, joins the run to the graph
 * directly or queues a later repair, and finally records the segment in the chosen mode.
 */
package com.prilevik.railwaysuntold.worldgen.integration.create;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.util.chunk.ChunkVerificationUtil;
import com.prilevik.railwaysuntold.worldgen.backend.StraightPlacementResult;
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
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

/**
 * Places a flat straight run of Create track from {@code start} to {@code end} (both included),
 * keeping track already there, and joins it into the track graph. The run is then recorded in
 * {@link ConnectedBoundaryTracker}: as the head's main line ({@link #place}), as auxiliary track
 * ({@link #placeAuxiliary}), or not at all ({@link #placeBare}).
 */
public final class StraightTrackPlacer {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Chooses which tracker call, if any, follows placement; NONE skips recording.
     */
    private enum Record { MAIN, AUXILIARY, NONE }

    private StraightTrackPlacer() {}

    public static StraightPlacementResult place(ServerLevel level, BlockPos start, BlockPos end,
                                                Direction direction, @Nullable UUID headId) {
        return placeRun(level, start, end, direction, headId, Record.MAIN);
    }

    /** A run owned by fork or companion track: recorded as auxiliary, not as the head's tail. */
    public static StraightPlacementResult placeAuxiliary(ServerLevel level, BlockPos start, BlockPos end,
                                                         Direction direction, @Nullable UUID headId) {
        return placeRun(level, start, end, direction, headId, Record.AUXILIARY);
    }

    /** Places the blocks and graph only; nothing is recorded. */
    public static StraightPlacementResult placeBare(ServerLevel level, BlockPos start, BlockPos end,
                                                    Direction direction, @Nullable UUID headId) {
        return placeRun(level, start, end, direction, headId, Record.NONE);
    }

    private static StraightPlacementResult placeRun(ServerLevel level, BlockPos start, BlockPos end,
                                                    Direction direction, @Nullable UUID headId, Record record) {
        int dx = end.getX() - start.getX();
        int dz = end.getZ() - start.getZ();
        // Signed length along the heading. For example, heading EAST (stepX 1) from x=10 to x=14
        // gives 4, so five blocks are placed; a run pointing backwards comes out negative.
        int distance = dx * direction.getStepX() + dz * direction.getStepZ();
        // The cross-axis coordinate must not change; for an X-axis heading, dz must be zero.
        boolean onAxis = direction.getAxis() == Direction.Axis.X ? dz == 0 : dx == 0;
        // Vertical headings, sideways offsets, reversed runs and height changes are hard failures.
        // Start equal to end gives distance 0, passes, and places a single block.
        if (direction.getAxis() == Direction.Axis.Y || !onAxis || distance < 0 || start.getY() != end.getY()) {
            LOGGER.warn("[TRACK-BACKEND] Not a flat straight run along {}: {} -> {}", direction, start, end);
            return StraightPlacementResult.failure();
        }
        // Unloaded chunks are not a geometry fault, so the caller gets a retry result instead of a
        // failure.
        if (!ChunkVerificationUtil.areBoundingBoxChunksLoaded(level, start, end)) {
            return StraightPlacementResult.needsRetry();
        }
        BlockState track = CreateTrackUtil.getStraightTrack(direction);
        List<BlockPos> footprint = new ArrayList<>(distance + 1);
        // The inclusive bound puts track on both the start and end blocks. A cell already holding
        // real track is kept, but it still goes into the footprint.
        for (int i = 0; i <= distance; i++) {
            BlockPos pos = start.relative(direction, i);
            CreateTrackUtil.placeTrack(level, pos, track);
            footprint.add(pos);
        }
        // When direct wiring fails, the placed blocks stay and the span is queued for graph
        // repair; the placement still reports success.
        if (!DirectGraphConnector.connectStraightDirect(level, start, end, direction)) {
            GraphRepairQueue.enqueue(level, start, end, "straight-wiring");
        }
        if (record == Record.MAIN) {
            ConnectedBoundaryTracker.confirmSegment(level, start, end,
                BoundarySegmentData.ConnectionType.STRAIGHT, footprint, headId);
        } else if (record == Record.AUXILIARY) {
            ConnectedBoundaryTracker.confirmAuxiliarySegment(level, start, end,
                BoundarySegmentData.ConnectionType.STRAIGHT, footprint, headId);
        }
        // The reported distance counts steps, which is one less than the number of blocks placed.
        return StraightPlacementResult.success(end, distance);
    }
}
