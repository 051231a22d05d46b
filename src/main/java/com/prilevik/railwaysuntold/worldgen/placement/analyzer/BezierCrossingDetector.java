package com.prilevik.railwaysuntold.worldgen.placement.analyzer;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.worldgen.tracking.BoundarySegmentData;
import com.prilevik.railwaysuntold.worldgen.tracking.ConnectedBoundaryTracker;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Detects crossings between proposed Bezier paths and existing track segments.
 *
 * Note: This is a wrapper around {@link CrossingDetectionService} that exposes
 * its own record type.
 */
public class BezierCrossingDetector {

    /**
     * Information about a detected crossing.
     * This is a view of {@link CrossingDetectionService.CrossingInfo}.
     */
    public record CrossingInfo(
            BlockPos crossingPoint,           // Approximate XZ position of crossing
            int existingTrackY,               // Y level of existing track at crossing
            int proposedTrackY,               // Y level of proposed path at crossing
            Direction existingDirection,      // Direction of existing segment
            boolean isPerpendicular,          // True if tracks cross (vs overlap)
            BoundarySegmentData.ConnectedSegment existingSegment  // The segment being crossed
    ) {
        /**
         * Create from CrossingDetectionService.CrossingInfo.
         */
        static CrossingInfo fromService(CrossingDetectionService.CrossingInfo serviceInfo) {
            // Null in gives null out, so a missing service result passes straight through.
            if (serviceInfo == null) return null;
            return new CrossingInfo(
                serviceInfo.crossingPoint(),
                serviceInfo.existingTrackY(),
                serviceInfo.proposedTrackY(),
                serviceInfo.existingDirection(),
                serviceInfo.isPerpendicular(),
                serviceInfo.existingSegment()
            );
        }
    }

    /**
     * Check if a proposed straight path crosses any existing tracked segments.
     *
     * @param level The server level
     * @param proposedStart Start of proposed bezier
     * @param proposedEnd End of proposed bezier
     * @param proposedDirection Direction of proposed bezier
     * @return CrossingInfo if a crossing is detected, null otherwise
     */
    @Nullable
    public static CrossingInfo detectCrossing(
            ServerLevel level,
            BlockPos proposedStart,
            BlockPos proposedEnd,
            Direction proposedDirection) {
        return detectCrossing(level, proposedStart, proposedEnd, proposedDirection, null);
    }

    /**
     * Check if a proposed straight path crosses any existing tracked segments,
     * excluding a specific segment from consideration.
     *
     * @param level The server level
     * @param proposedStart Start of proposed bezier
     * @param proposedEnd End of proposed bezier
     * @param proposedDirection Direction of proposed bezier
     * @param excludeSegment Segment to exclude from crossing detection (can be null)
     * @return CrossingInfo if a crossing is detected, null otherwise
     */
    @Nullable
    public static CrossingInfo detectCrossing(
            ServerLevel level,
            BlockPos proposedStart,
            BlockPos proposedEnd,
            Direction proposedDirection,
            @Nullable BoundarySegmentData.ConnectedSegment excludeSegment) {

        // Use shared service for consistent crossing detection
        Set<ChunkPos> affectedChunks = ConnectedBoundaryTracker.getChunksSpannedBySegment(proposedStart, proposedEnd);

        // First check pending segments awaiting assignment
        var pendingResult = CrossingDetectionService.checkPendingSegments(
            level, affectedChunks, proposedStart, proposedEnd, proposedDirection);
        // excludeSegment is not applied to pending segments. A pending hit returns before any
        // registered segment is looked at.
        if (pendingResult.found()) {
            return CrossingInfo.fromService(pendingResult.crossingInfo());
        }

        // Then check registered segments
        Set<BoundarySegmentData.ConnectedSegment> existingSegments = new HashSet<>();
        for (ChunkPos chunk : affectedChunks) {
            existingSegments.addAll(ConnectedBoundaryTracker.getSegmentsInChunk(level, chunk));
        }

        if (existingSegments.isEmpty()) {
            return null;
        }

        // Returns the first crossing met in HashSet iteration order, which is not fixed. With
        // several crossings, the one returned need not be the nearest, unlike
        // detectCrossingAlongPath.
        for (BoundarySegmentData.ConnectedSegment existing : existingSegments) {
            // Skip the excluded segment
            if (excludeSegment != null && existing.equals(excludeSegment)) {
                continue;
            }

            CrossingDetectionService.CrossingInfo crossing = CrossingDetectionService.checkSegmentIntersection(
                proposedStart, proposedEnd, proposedDirection, existing);
            if (crossing != null) {
                if (LogUtils.getLogger().isDebugEnabled()) {

                LogUtils.getLogger().debug("[BEZIER-CROSSING] Detected crossing: proposed ({} -> {}) vs existing ({} -> {})",
                    proposedStart, proposedEnd, existing.start, existing.end);
                }
                return CrossingInfo.fromService(crossing);
            }
        }

        return null;
    }

    /**
     * Find the first position along a proposed path that would conflict with existing tracks.
     *
     * @param level The server level
     * @param proposedPositions List of all positions in the proposed Bezier path
     * @param proposedDirection Direction of the proposed path
     * @return CrossingInfo for the first conflict found, or null if no conflicts
     */
    @Nullable
    public static CrossingInfo detectCrossingAlongPath(
            ServerLevel level,
            List<BlockPos> proposedPositions,
            Direction proposedDirection) {
        return detectCrossingAlongPath(level, proposedPositions, proposedDirection, null);
    }

    /**
     * Find the first position along a proposed path that would conflict with existing tracks,
     * excluding a specific segment from consideration.
     *
     * @param level The server level
     * @param proposedPositions List of all positions in the proposed Bezier path
     * @param proposedDirection Direction of the proposed path
     * @param excludeSegment Segment to exclude from crossing detection (can be null)
     * @return CrossingInfo for the first conflict found, or null if no conflicts
     */
    @Nullable
    public static CrossingInfo detectCrossingAlongPath(
            ServerLevel level,
            List<BlockPos> proposedPositions,
            Direction proposedDirection,
            @Nullable BoundarySegmentData.ConnectedSegment excludeSegment) {

        // A null list, an empty list or a single point cannot form a path, so no crossing is
        // reported.
        if (proposedPositions == null || proposedPositions.size() < 2) {
            return null;
        }

        // Use shared service for consistent crossing detection
        // Extract start/end from positions
        BlockPos pathStart = proposedPositions.get(0);
        BlockPos pathEnd = proposedPositions.get(proposedPositions.size() - 1);

        // Chunks come from every position on the path rather than the start-to-end span, so a
        // curve bulging into neighbouring chunks still finds the segments there.
        Set<ChunkPos> affectedChunks = new HashSet<>();
        for (BlockPos pos : proposedPositions) {
            affectedChunks.add(new ChunkPos(pos));
        }

        // First check pending segments awaiting assignment
        var pendingResult = CrossingDetectionService.checkPendingSegments(
            level, affectedChunks, pathStart, pathEnd, proposedDirection);
        if (pendingResult.found()) {
            return CrossingInfo.fromService(pendingResult.crossingInfo());
        }

        // Then check registered segments
        Set<BoundarySegmentData.ConnectedSegment> existingSegments = new HashSet<>();
        for (ChunkPos chunk : affectedChunks) {
            existingSegments.addAll(ConnectedBoundaryTracker.getSegmentsInChunk(level, chunk));
        }

        if (existingSegments.isEmpty()) {
            return null;
        }

        // Nearness is straight-line distance from pathStart, not distance travelled along the
        // path.
        CrossingDetectionService.CrossingInfo first = null; // the crossing nearest the path's start
        for (BoundarySegmentData.ConnectedSegment existing : existingSegments) {
            // Skip the excluded segment
            if (excludeSegment != null && existing.equals(excludeSegment)) {
                continue;
            }

            // Use path-based intersection for curved paths
            CrossingDetectionService.CrossingInfo crossing = CrossingDetectionService.checkPathIntersection(
                proposedPositions, pathStart, pathEnd, proposedDirection, existing);
            if (crossing != null) {
                // Keeps the smallest squared distance; on a tie, the crossing found first stays.
                // Example: crossings 3 and 5 blocks out give 9 and 25, so the 3-block one wins.
                if (first == null
                        || pathStart.distSqr(crossing.crossingPoint()) < pathStart.distSqr(first.crossingPoint())) {
                    first = crossing;
                }
            }
        }

        return first == null ? null : CrossingInfo.fromService(first);
    }
}
