/*
 * Looks for existing track in the straight run a head is about to lay and, when it finds some,
 * describes it as a collision record for the resolver. Detection waits until the chunk holding the
 * end point is loaded. It then scans a corridor of blocks along the run, and only when that finds
 * nothing does it fall back to the curve-crossing check. A block hit is matched against the
 * connected segments recorded in its chunk to learn the track's direction and shape. The block
 * scan skips positions inside a placed station or a safety zone, and a curve crossing inside a
 * station is looked past once.
 */
package com.prilevik.railwaysuntold.worldgen.placement.decider;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.safetyzone.data.SafetyZoneSavedData;
import com.prilevik.railwaysuntold.util.block.ChunkSafeBlockAccess;
import com.prilevik.railwaysuntold.util.chunk.ChunkCoordinateUtil;
import com.prilevik.railwaysuntold.util.spatial.DirectionUtil;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.CreateTrackUtil;
import com.prilevik.railwaysuntold.worldgen.placement.analyzer.BezierCrossingDetector;
import com.prilevik.railwaysuntold.worldgen.placement.analyzer.TrackConflictResolver;
import com.prilevik.railwaysuntold.worldgen.tracking.BoundarySegmentData;
import com.prilevik.railwaysuntold.worldgen.tracking.ConnectedBoundaryTracker;
import com.prilevik.railwaysuntold.worldgen.village.PlacedStationTracker;
import com.prilevik.railwaysuntold.worldgen.village.VillageTargetingSavedData;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

class TrackCollisionDetector {

    /**
     * Number of blocks ahead of the start where the corridor begins along the heading, so the
     * first blocks in front of the start are never scanned.
     */
    private static final int SCAN_START_OFFSET = 4;

    /**
     * Returns null when the end chunk isn't loaded or nothing is found. A block-scan hit is
     * returned without the curve check ever running.
     */
    @Nullable
    static TrackPlacementConflictHandler.TrackCollisionInfo detectTrackInPath(
            ServerLevel level, BlockPos start, BlockPos end, Direction direction) {

        LevelChunk destChunkCheck = ChunkCoordinateUtil.getLoadedChunk(level, end);
        // An unloaded destination chunk means no conflict is reported at all, rather than a
        // partial scan.
        if (destChunkCheck == null) {
            return null;
        }

        TrackPlacementConflictHandler.TrackCollisionInfo blockScanResult = scanForTrackBlocks(level, start, end, direction);
        if (blockScanResult != null) {
            return blockScanResult;
        }

        return checkForBezierCrossing(level, start, end, direction);
    }

    /**
     * Returns the first track block in scan order that is outside stations and safety zones and
     * lies within clearance height of the start's Y. Returns null for vertical headings or when
     * nothing qualifies.
     */
    @Nullable
    private static TrackPlacementConflictHandler.TrackCollisionInfo scanForTrackBlocks(
            ServerLevel level, BlockPos start, BlockPos end, Direction direction) {

        // The saved data is looked up once per scan, not once per block.
        VillageTargetingSavedData savedData = VillageTargetingSavedData.get(level);
        PlacedStationTracker stationTracker = savedData.getStationTracker();
        SafetyZoneSavedData safetyZoneData = SafetyZoneSavedData.get(level);

        ScanBounds bounds = calculateScanBounds(start, end, direction);
        // Bounds are null only for up and down headings, which therefore never produce a
        // block-scan hit.
        if (bounds == null) {
            return null;
        }

        BlockPos.MutableBlockPos checkPos = new BlockPos.MutableBlockPos();
        // Nearest first: north and west run from the maximum coordinate down.
        for (int i = bounds.minX; i <= bounds.maxX; i++) {
            // Mirrors the loop index inside the range. With minX 10 and maxX 20, i = 10 gives x =
            // 20 and i = 20 gives x = 10.
            int x = direction == Direction.WEST ? bounds.maxX + bounds.minX - i : i;
            for (int k = bounds.minZ; k <= bounds.maxZ; k++) {
                int z = direction == Direction.NORTH ? bounds.maxZ + bounds.minZ - k : k;
                // Y climbs from the bottom, so in each column the lowest qualifying track is the
                // one reported.
                for (int y = bounds.minY; y <= bounds.maxY; y++) {
                    checkPos.set(x, y, z);

                    if (isPositionProtected(checkPos, stationTracker, safetyZoneData)) continue;

                    BlockState state = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, checkPos);
                    // A null state from the non-blocking read counts the same as a non-track
                    // block.
                    if (state == null || !CreateTrackUtil.isTrackBlock(state)) continue;

                    // Clearance is vertical expansion plus 2. With expansion 3 the clearance is 5,
                    // so track 4 blocks below the start is a hit and track 5 below is skipped.
                    int clearanceHeight = RailwaysUntoldConfig.getVerticalExpansion() + 2;
                    if (Math.abs(start.getY() - checkPos.getY()) >= clearanceHeight) continue;

                    // The position is copied because checkPos is mutable and reused by the loop.
                    return analyzeExistingTrack(level, start, checkPos.immutable(), direction, new ChunkPos(checkPos));
                }
            }
        }

        return null;
    }

    /**
     * Inclusive block box scanned by scanForTrackBlocks.
     */
    private record ScanBounds(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {}

    /**
     * The corridor is 5 blocks wide, centred on the start across the heading. Along the heading it
     * spans from 4 blocks ahead of the start to the end, and vertically it reaches 15 blocks past
     * both Ys. Example: start (0,64,0) heading EAST to end (32,70,0) gives X 4..32, Z -2..2, Y
     * 49..85. If the end is nearer than 4 blocks, min and max order the two values, so the box
     * runs back toward the end.
     */
    @Nullable
    private static ScanBounds calculateScanBounds(BlockPos start, BlockPos end, Direction direction) {
        BlockPos scanStart = start.relative(direction, SCAN_START_OFFSET);
        int minX, maxX, minZ, maxZ;

        boolean isNorthSouth = direction == Direction.NORTH || direction == Direction.SOUTH;
        if (isNorthSouth) {
            minX = start.getX() - 2;
            maxX = start.getX() + 2;
            minZ = Math.min(scanStart.getZ(), end.getZ());
            maxZ = Math.max(scanStart.getZ(), end.getZ());
        } else if (direction == Direction.EAST || direction == Direction.WEST) {
            minX = Math.min(scanStart.getX(), end.getX());
            maxX = Math.max(scanStart.getX(), end.getX());
            minZ = start.getZ() - 2;
            maxZ = start.getZ() + 2;
        } else {
            return null;
        }

        int minY = Math.min(start.getY(), end.getY()) - 15;
        int maxY = Math.max(start.getY(), end.getY()) + 15;

        return new ScanBounds(minX, maxX, minY, maxY, minZ, maxZ);
    }

    /**
     * The station check is skipped when there is no tracker. Safety-zone data is queried
     * unconditionally.
     */
    private static boolean isPositionProtected(BlockPos pos, PlacedStationTracker stationTracker, SafetyZoneSavedData safetyZoneData) {
        if (stationTracker != null && stationTracker.isPositionInsideStation(pos)) {
            return true;
        }
        return safetyZoneData.isPositionInSafetyZone(pos);
    }

    /**
     * Turns a curve crossing into a collision record. A crossing that is not perpendicular is
     * marked complex, and a perpendicular one is not.
     */
    @Nullable
    private static TrackPlacementConflictHandler.TrackCollisionInfo checkForBezierCrossing(
            ServerLevel level, BlockPos start, BlockPos end, Direction direction) {

        BezierCrossingDetector.CrossingInfo bezierCrossing = BezierCrossingDetector.detectCrossing(
                level, start, end, direction);
        // As in the scan, station track is no collision: look past a station's own in-line track.
        if (bezierCrossing != null && bezierCrossing.existingSegment() != null && VillageTargetingSavedData.get(level)
                .getStationTracker().isPositionInsideStation(bezierCrossing.crossingPoint())) {
            // Only one retry is made. The crossing it returns is used even if it also lies inside
            // a station.
            bezierCrossing = BezierCrossingDetector.detectCrossing(level, start, end, direction, bezierCrossing.existingSegment());
        }
        if (bezierCrossing == null) {
            return null;
        }

        int distanceToCrossing = calculateDistanceAlongDirection(start, bezierCrossing.crossingPoint(), direction);

        return new TrackPlacementConflictHandler.TrackCollisionInfo(
                bezierCrossing.crossingPoint(),
                bezierCrossing.existingTrackY(),
                !bezierCrossing.isPerpendicular(),
                bezierCrossing.existingDirection(),
                bezierCrossing.isPerpendicular(),
                distanceToCrossing,
                bezierCrossing.existingSegment());
    }

    /**
     * Signed distance along the heading, positive when the target lies ahead. Start Z 100 and
     * target Z 90 heading NORTH gives 10, and a target behind gives a negative value. Up and down
     * use the truncated straight-line distance instead.
     */
    static int calculateDistanceAlongDirection(BlockPos start, BlockPos target, Direction direction) {
        return switch (direction) {
            case NORTH -> start.getZ() - target.getZ();
            case SOUTH -> target.getZ() - start.getZ();
            case EAST -> target.getX() - start.getX();
            case WEST -> start.getX() - target.getX();
            default -> (int) Math.sqrt(start.distSqr(target));
        };
    }

    /**
     * Takes straightness and direction from the first recorded segment in the hit's chunk that
     * contains the hit. With no match, the record is marked complex with no direction and no
     * segment, so the resolver always chooses over or under for it.
     */
    private static TrackPlacementConflictHandler.TrackCollisionInfo analyzeExistingTrack(
            ServerLevel level, BlockPos headStart, BlockPos trackPos,
            Direction headDirection, ChunkPos chunkPos) {

        int distanceToCrossing = calculateDistanceAlongDirection(headStart, trackPos, headDirection);

        List<BoundarySegmentData.ConnectedSegment> segments =
                ConnectedBoundaryTracker.getSegmentsInChunk(level, chunkPos);

        for (BoundarySegmentData.ConnectedSegment segment : segments) {
            // List order decides between overlapping segments; the first match wins.
            if (isPositionOnSegment(trackPos, segment.start, segment.end)) {
                boolean isComplex = !TrackConflictResolver.isSegmentStraight(segment);
                Direction trackDir = DirectionUtil.getSegmentDirection(segment.start, segment.end);
                boolean perpendicular = DirectionUtil.arePerpendicular(headDirection, trackDir);

                return new TrackPlacementConflictHandler.TrackCollisionInfo(
                        trackPos, trackPos.getY(), isComplex, trackDir, perpendicular, distanceToCrossing, segment);
            }
        }

        return new TrackPlacementConflictHandler.TrackCollisionInfo(
                trackPos, trackPos.getY(), true, null, false, distanceToCrossing, null);
    }

    /**
     * Tests the endpoints' bounding box padded by 2 on every axis, so for a curve the whole box
     * counts. Segment (0,64,0)-(10,64,0) accepts X -2..12, Y 62..66, Z -2..2.
     */
    private static boolean isPositionOnSegment(BlockPos pos, BlockPos segStart, BlockPos segEnd) {
        int minX = Math.min(segStart.getX(), segEnd.getX()) - 2;
        int maxX = Math.max(segStart.getX(), segEnd.getX()) + 2;
        int minY = Math.min(segStart.getY(), segEnd.getY()) - 2;
        int maxY = Math.max(segStart.getY(), segEnd.getY()) + 2;
        int minZ = Math.min(segStart.getZ(), segEnd.getZ()) - 2;
        int maxZ = Math.max(segStart.getZ(), segEnd.getZ()) + 2;

        return pos.getX() >= minX && pos.getX() <= maxX &&
               pos.getY() >= minY && pos.getY() <= maxY &&
               pos.getZ() >= minZ && pos.getZ() <= maxZ;
    }
}
