/*
 * Decides whether a proposed track segment from start to end, owned by a given head, would join
 * back into that head's own existing track. It gathers the chunks the segment spans and reads the
 * stored segments there from ConnectedBoundaryTracker. Only segments with the same head ID are
 * tested. A segment sharing an endpoint triggers a breadth-first walk over the head's segment
 * endpoints, looking for a path back to the new segment's far end. A curve joined at either end is
 * not treated as a loop, and every other segment gets a fixed-radius proximity test. The class
 * holds no state, so every answer comes from the stored segment data at call time.
 */
package com.prilevik.railwaysuntold.worldgen.tracking;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Detects loops where a new track segment would connect back to the same head's own track system.
 */
public final class TrackLoopDetector {

    /**
     * Half-widths of the box searched around a walk position: ±20 blocks horizontally and ±5
     * vertically, so one step reads every chunk that box touches.
     */
    private static final int ENDPOINT_SEARCH_RADIUS = 20;
    private static final int ENDPOINT_SEARCH_VERTICAL = 5;

    private TrackLoopDetector() {
    }

    /**
     * Checks whether a segment would loop back to the same head's own track.
     */
    public static boolean wouldLoopBackToOwnTrack(ServerLevel level,
                                                    UUID headId, BlockPos start, BlockPos end) {
        // A null head reports no loop; this also keeps the later headId.equals calls from being
        // made on null.
        if (headId == null) {
            return false;
        }

        // The first chunk that reports a loop ends the search with true, so later chunks are not
        // read.
        Set<ChunkPos> affectedChunks = ConnectedBoundaryTracker.getChunksSpannedBySegment(start, end);

        for (ChunkPos chunk : affectedChunks) {
            if (checkChunkForLoopback(level, chunk, headId, start, end)) {
                return true;
            }
        }

        return false;
    }

    private static boolean checkChunkForLoopback(ServerLevel level, ChunkPos chunk,
                                                    UUID headId, BlockPos start, BlockPos end) {
        // Use constant radius instead of segment-length-proportional threshold.
        // wouldCreateCycle handles actual loop detection via cycle search.
        int loopDetectionRadius = 32;
        List<BoundarySegmentData.ConnectedSegment> existingSegments =
            ConnectedBoundaryTracker.getSegmentsInChunk(level, chunk);

        for (BoundarySegmentData.ConnectedSegment existing : existingSegments) {
            if (!headId.equals(existing.headId)) {
                continue;
            }

            if (checkSegmentForLoopback(level, headId, start, end, existing, loopDetectionRadius)) {
                return true;
            }
        }

        return false;
    }

    private static boolean checkSegmentForLoopback(ServerLevel level, UUID headId,
                                                     BlockPos start, BlockPos end,
                                                     BoundarySegmentData.ConnectedSegment existing,
                                                     int loopDetectionRadius) {
        if (SegmentGeometryUtil.sharesEndpoint(start, end, existing.start, existing.end)) {
            return checkSharedEndpointForCycle(level, headId, start, end, existing);
        }

        // A segment meeting an existing curve at either end is cleared for this existing segment
        // only, and the caller goes on to the next one.
        if (existing.hasCurveGeometry() &&
            SegmentGeometryUtil.isConnectedToCurveAtEitherEnd(start, end, existing.curvePositions)) {
            return false;
        }

        // The fallback proximity test uses the fixed radius of 32 from the caller, whatever the
        // new segment's length.
        return SegmentGeometryUtil.isSegmentNearOwnTrack(start, end, existing, loopDetectionRadius);
    }

    private static boolean checkSharedEndpointForCycle(ServerLevel level, UUID headId,
                                                         BlockPos start, BlockPos end,
                                                         BoundarySegmentData.ConnectedSegment existing) {
        BlockPos sharedEndpoint = SegmentGeometryUtil.findSharedEndpoint(start, end, existing.start, existing.end);
        if (sharedEndpoint == null) {
            return false;
        }

        // Picks the new segment's far end. If start lies within 5 blocks horizontally and 3
        // vertically of the shared point, the far end is end, otherwise it is start.
        BlockPos ourOtherEnd = SegmentGeometryUtil.isNear3D(start, sharedEndpoint, 5, 3) ? end : start;

        return wouldCreateCycle(level, headId, ourOtherEnd, sharedEndpoint);
    }

    private static boolean wouldCreateCycle(ServerLevel level, UUID headId,
                                              BlockPos fromPos, BlockPos toPos) {
        // The walk starts at the shared endpoint and follows the head's existing segments.
        // Reaching the new segment's far end means the new segment would close a cycle.
        Set<Long> visited = new HashSet<>();
        Queue<BlockPos> queue = new LinkedList<>();
        queue.add(toPos);

        int horizontalTolerance = 5;
        int verticalTolerance = 3;

        // BFS cycle search, capped at 100 iterations.
        int maxIterations = 100;
        int iterations = 0;

        // The cap counts every poll, including positions skipped as already visited, so a dense
        // network can end the walk with false before reaching the far end.
        while (!queue.isEmpty() && iterations < maxIterations) {
            iterations++;
            BlockPos current = queue.poll();

            // Two coordinates are divided by 10 before packing, so nearby positions share a key.
            // Integer division truncates toward zero, so 25 gives 2, and -9 through 9 all give 0.
            // The third coordinate is packed unscaled into the low 20 bits.
            long posKey = (long) (current.m_123341_() / 10) << 40 |
                         ((long) (current.m_123343_() / 10) & 0xFFFFF) << 20 |
                         (current.m_123342_() & 0xFFFFF);

            if (visited.contains(posKey)) {
                continue;
            }
            visited.add(posKey);

            if (SegmentGeometryUtil.isNear3D(current, fromPos, horizontalTolerance, verticalTolerance)) {
                return true;
            }

            // Neighbours are queued without checking; repeats are dropped by the visited check
            // when they are polled.
            queue.addAll(findConnectedEndpoints(level, current, headId, horizontalTolerance, verticalTolerance));
        }

        return false;
    }

    private static List<BlockPos> findConnectedEndpoints(ServerLevel level, BlockPos current,
                                                           UUID headId, int horizontalTolerance,
                                                           int verticalTolerance) {
        List<BlockPos> endpoints = new ArrayList<>();

        Set<ChunkPos> nearbyChunks = ConnectedBoundaryTracker.getChunksSpannedBySegment(
            current.m_7918_(-ENDPOINT_SEARCH_RADIUS, -ENDPOINT_SEARCH_VERTICAL, -ENDPOINT_SEARCH_RADIUS),
            current.m_7918_(ENDPOINT_SEARCH_RADIUS, ENDPOINT_SEARCH_VERTICAL, ENDPOINT_SEARCH_RADIUS)
        );

        for (ChunkPos chunk : nearbyChunks) {
            List<BoundarySegmentData.ConnectedSegment> segments =
                ConnectedBoundaryTracker.getSegmentsInChunk(level, chunk);

            for (BoundarySegmentData.ConnectedSegment seg : segments) {
                if (!headId.equals(seg.headId)) {
                    continue;
                }

                // A segment whose start is near the current position leads to its end, otherwise
                // one whose end is near leads to its start. A segment with both ends near yields
                // only its end.
                if (SegmentGeometryUtil.isNear3D(current, seg.start, horizontalTolerance, verticalTolerance)) {
                    endpoints.add(seg.end);
                } else if (SegmentGeometryUtil.isNear3D(current, seg.end, horizontalTolerance, verticalTolerance)) {
                    endpoints.add(seg.start);
                }
            }
        }

        return endpoints;
    }
}
