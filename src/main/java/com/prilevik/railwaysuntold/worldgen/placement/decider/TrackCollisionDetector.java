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

    private static final int SCAN_START_OFFSET = 4;

    @Nullable
    static TrackPlacementConflictHandler.TrackCollisionInfo detectTrackInPath(
            ServerLevel level, BlockPos start, BlockPos end, Direction direction) {

        LevelChunk destChunkCheck = ChunkCoordinateUtil.getLoadedChunk(level, end);
        if (destChunkCheck == null) {
            return null;
        }

        TrackPlacementConflictHandler.TrackCollisionInfo blockScanResult = scanForTrackBlocks(level, start, end, direction);
        if (blockScanResult != null) {
            return blockScanResult;
        }

        return checkForBezierCrossing(level, start, end, direction);
    }

    @Nullable
    private static TrackPlacementConflictHandler.TrackCollisionInfo scanForTrackBlocks(
            ServerLevel level, BlockPos start, BlockPos end, Direction direction) {

        ChunkPos destChunk = new ChunkPos(end);

        VillageTargetingSavedData savedData = VillageTargetingSavedData.get(level);
        PlacedStationTracker stationTracker = savedData.getStationTracker();
        SafetyZoneSavedData safetyZoneData = SafetyZoneSavedData.get(level);

        ScanBounds bounds = calculateScanBounds(start, end, direction);
        if (bounds == null) {
            return null;
        }

        BlockPos.MutableBlockPos checkPos = new BlockPos.MutableBlockPos();
        for (int x = bounds.minX; x <= bounds.maxX; x++) {
            for (int z = bounds.minZ; z <= bounds.maxZ; z++) {
                for (int y = bounds.minY; y <= bounds.maxY; y++) {
                    checkPos.m_122178_(x, y, z);

                    if (isPositionProtected(checkPos, stationTracker, safetyZoneData)) continue;

                    BlockState state = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, checkPos);
                    if (state == null || !CreateTrackUtil.isTrackBlock(state)) continue;

                    int clearanceHeight = RailwaysUntoldConfig.getVerticalExpansion() + 2;
                    if (Math.abs(start.m_123342_() - checkPos.m_123342_()) >= clearanceHeight) continue;

                    return analyzeExistingTrack(level, start, checkPos.m_7949_(), direction, destChunk);
                }
            }
        }

        return null;
    }

    private record ScanBounds(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {}

    @Nullable
    private static ScanBounds calculateScanBounds(BlockPos start, BlockPos end, Direction direction) {
        BlockPos scanStart = start.m_5484_(direction, SCAN_START_OFFSET);
        int minX, maxX, minZ, maxZ;

        boolean isNorthSouth = direction == Direction.NORTH || direction == Direction.SOUTH;
        if (isNorthSouth) {
            minX = start.m_123341_() - 2;
            maxX = start.m_123341_() + 2;
            minZ = Math.min(scanStart.m_123343_(), end.m_123343_());
            maxZ = Math.max(scanStart.m_123343_(), end.m_123343_());
        } else if (direction == Direction.EAST || direction == Direction.WEST) {
            minX = Math.min(scanStart.m_123341_(), end.m_123341_());
            maxX = Math.max(scanStart.m_123341_(), end.m_123341_());
            minZ = start.m_123343_() - 2;
            maxZ = start.m_123343_() + 2;
        } else {
            return null;
        }

        int minY = Math.min(start.m_123342_(), end.m_123342_()) - 15;
        int maxY = Math.max(start.m_123342_(), end.m_123342_()) + 15;

        return new ScanBounds(minX, maxX, minY, maxY, minZ, maxZ);
    }

    private static boolean isPositionProtected(BlockPos pos, PlacedStationTracker stationTracker, SafetyZoneSavedData safetyZoneData) {
        if (stationTracker != null && stationTracker.isPositionInsideStation(pos)) {
            return true;
        }
        return safetyZoneData.isPositionInSafetyZone(pos);
    }

    @Nullable
    private static TrackPlacementConflictHandler.TrackCollisionInfo checkForBezierCrossing(
            ServerLevel level, BlockPos start, BlockPos end, Direction direction) {

        BezierCrossingDetector.CrossingInfo bezierCrossing = BezierCrossingDetector.detectCrossing(
                level, start, end, direction);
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

    static int calculateDistanceAlongDirection(BlockPos start, BlockPos target, Direction direction) {
        return switch (direction) {
            case NORTH -> start.m_123343_() - target.m_123343_();
            case SOUTH -> target.m_123343_() - start.m_123343_();
            case EAST -> target.m_123341_() - start.m_123341_();
            case WEST -> start.m_123341_() - target.m_123341_();
            default -> (int) Math.sqrt(start.m_123331_(target));
        };
    }

    private static TrackPlacementConflictHandler.TrackCollisionInfo analyzeExistingTrack(
            ServerLevel level, BlockPos headStart, BlockPos trackPos,
            Direction headDirection, ChunkPos chunkPos) {

        int distanceToCrossing = calculateDistanceAlongDirection(headStart, trackPos, headDirection);

        List<BoundarySegmentData.ConnectedSegment> segments =
                ConnectedBoundaryTracker.getSegmentsInChunk(level, chunkPos);

        for (BoundarySegmentData.ConnectedSegment segment : segments) {
            if (isPositionOnSegment(trackPos, segment.start, segment.end)) {
                boolean isComplex = !TrackConflictResolver.isSegmentStraight(segment);
                Direction trackDir = DirectionUtil.getSegmentDirection(segment.start, segment.end);
                boolean perpendicular = DirectionUtil.arePerpendicular(headDirection, trackDir);

                return new TrackPlacementConflictHandler.TrackCollisionInfo(
                        trackPos, trackPos.m_123342_(), isComplex, trackDir, perpendicular, distanceToCrossing, segment);
            }
        }

        return new TrackPlacementConflictHandler.TrackCollisionInfo(
                trackPos, trackPos.m_123342_(), true, null, false, distanceToCrossing, null);
    }

    private static boolean isPositionOnSegment(BlockPos pos, BlockPos segStart, BlockPos segEnd) {
        int minX = Math.min(segStart.m_123341_(), segEnd.m_123341_()) - 2;
        int maxX = Math.max(segStart.m_123341_(), segEnd.m_123341_()) + 2;
        int minY = Math.min(segStart.m_123342_(), segEnd.m_123342_()) - 2;
        int maxY = Math.max(segStart.m_123342_(), segEnd.m_123342_()) + 2;
        int minZ = Math.min(segStart.m_123343_(), segEnd.m_123343_()) - 2;
        int maxZ = Math.max(segStart.m_123343_(), segEnd.m_123343_()) + 2;

        return pos.m_123341_() >= minX && pos.m_123341_() <= maxX &&
               pos.m_123342_() >= minY && pos.m_123342_() <= maxY &&
               pos.m_123343_() >= minZ && pos.m_123343_() <= maxZ;
    }
}
