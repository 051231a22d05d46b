package com.prilevik.railwaysuntold.worldgen.terrain.clearing;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.block.LightingUpdateUtil;
import com.prilevik.railwaysuntold.util.spatial.DirectionUtil;
import com.prilevik.railwaysuntold.worldgen.terrain.UndergroundDetector;
import com.prilevik.railwaysuntold.worldgen.terrain.UnderwaterDetector;
import com.prilevik.railwaysuntold.worldgen.terrain.clearing.util.RemovalUtil;
import com.prilevik.railwaysuntold.worldgen.village.PlacedStationTracker;
import com.prilevik.railwaysuntold.worldgen.village.VillageTargetingSavedData;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Clears obstructions along straight horizontal paths (aligned with cardinal directions).
 */
public class StraightPathClearer {
    
    /**
     * Clears obstructions along a straight horizontal path (aligned with cardinal directions).
     * This is the main entry point for straight-line clearing.
     * 
     * @param level The server level
     * @param start Start position
     * @param end End position
     * @param direction The cardinal direction of movement
     * @return ClearingResult with success status and underground segment count
     */
    public static ClearingTypes.ClearingResult clearAlongStraightLine(
            ServerLevel level,
            BlockPos start,
            BlockPos end,
            Direction direction) {
        // Calculate horizontal vector perpendicular to the direction of travel
        Vec3 normal = getPerpendicularNormal(direction);

        // The loops below cover offsets 0..distance inclusive, so distance 0 still handles the
        // start block. A negative distance makes every loop run zero times, leaving only the
        // lighting update.
        int distance = DirectionUtil.calculateDirectionalDistance(start, end, direction);

        StraightLineClearingState state = clearStraightLineSegments(level, start, direction, distance, normal);
        // Status is collected only after clearing has finished, so the detectors read the segments
        // as they stand after clearing.
        state.clearingContext.finish();

        Map<BlockPos, Boolean> undergroundStatus = collectUndergroundStatus(level, start, direction, distance);
        Map<BlockPos, Boolean> underwaterStatus = collectUnderwaterStatus(level, start, direction, distance, normal);

        // Only the underground count is returned. The underwater count only decides whether
        // decoration runs.
        int undergroundCount = (int) undergroundStatus.values().stream().filter(b -> b).count();
        int underwaterCount = (int) underwaterStatus.values().stream().filter(b -> b).count();

        if (undergroundCount > 0 || underwaterCount > 0) {
            ClearingTypes.TunnelStatusMaps statusMaps = new ClearingTypes.TunnelStatusMaps(undergroundStatus, underwaterStatus);
            applyStraightLineTunnelDecoration(level, start, direction, distance, statusMaps, normal);
        }

        updateLightingForStraightLine(level, start, end);

        // The result is always success.
        return ClearingTypes.ClearingResult.success(undergroundCount);
    }
    
    /**
     * Calculates perpendicular normal vector for a cardinal direction.
     */
    private static Vec3 getPerpendicularNormal(Direction direction) {
        return switch (direction) {
            case NORTH, SOUTH -> new Vec3(1, 0, 0); // Travel along Z axis, normal along X axis
            case EAST, WEST -> new Vec3(0, 0, 1); // Travel along X axis, normal along Z axis
            // UP and DOWN fall back to the X axis normal.
            default -> new Vec3(1, 0, 0);
        };
    }
    
    /**
     * State holder for straight-line clearing operations.
     */
    private record StraightLineClearingState(RemovalUtil.ClearingContext clearingContext) {}
    
    /**
     * Clears all segments along the straight line.
     * Skips segments whose center is inside a placed station.
     */
    private static StraightLineClearingState clearStraightLineSegments(
            ServerLevel level,
            BlockPos start,
            Direction direction,
            int distance,
            Vec3 normal) {
        RemovalUtil.ClearingContext clearingContext = new RemovalUtil.ClearingContext(level);

        PlacedStationTracker stationTracker = VillageTargetingSavedData.get(level).getStationTracker();

        // Start at index 0 (the starting position) and continue through all segments
        for (int i = 0; i <= distance; i++) {
            BlockPos centerPos = start.relative(direction, i);

            // Positions inside a station are not cleared, but they still get a status entry and
            // can still be decorated below.
            if (!stationTracker.isPositionInsideStation(centerPos)) {
                ClearingOperations.clearSegmentWithUndergroundAwareness(level, Vec3.atCenterOf(centerPos), 
                                                      normal, clearingContext);
            }
        }

        return new StraightLineClearingState(clearingContext);
    }
    
    /**
     * Collects underground status for each segment along the straight line.
     */
    private static Map<BlockPos, Boolean> collectUndergroundStatus(
            ServerLevel level,
            BlockPos start,
            Direction direction,
            int distance) {
        Map<BlockPos, Boolean> undergroundStatus = new HashMap<>();

        for (int i = 0; i <= distance; i++) {
            BlockPos centerPos = start.relative(direction, i);

            if (!undergroundStatus.containsKey(centerPos)) {
                boolean isUnderground = UndergroundDetector.isSegmentUnderground(level, centerPos);
                undergroundStatus.put(centerPos, isUnderground);
            }
        }

        return undergroundStatus;
    }

    /**
     * Collects underwater status for each segment along the straight line.
     */
    private static Map<BlockPos, Boolean> collectUnderwaterStatus(
            ServerLevel level,
            BlockPos start,
            Direction direction,
            int distance,
            Vec3 normal) {
        Map<BlockPos, Boolean> underwaterStatus = new HashMap<>();

        for (int i = 0; i <= distance; i++) {
            BlockPos centerPos = start.relative(direction, i);

            if (!underwaterStatus.containsKey(centerPos)) {
                boolean isUnderwater = UnderwaterDetector.isSegmentUnderwater(level, centerPos, normal);
                underwaterStatus.put(centerPos, isUnderwater);
            }
        }

        return underwaterStatus;
    }
    
    /**
     * Applies tunnel and underwater decoration along the straight line.
     */
    private static void applyStraightLineTunnelDecoration(
            ServerLevel level,
            BlockPos start,
            Direction direction,
            int distance,
            ClearingTypes.TunnelStatusMaps statusMaps,
            Vec3 normal) {
        // The index counts only decorated positions. If offsets 0-2 are open and offset 3 is
        // underground, offset 3 gets index 0.
        int segmentIndex = 0;

        for (int i = 0; i <= distance; i++) {
            BlockPos centerPos = start.relative(direction, i);

            boolean isUnderground = statusMaps.underground().getOrDefault(centerPos, false);
            boolean isUnderwater = statusMaps.underwater().getOrDefault(centerPos, false);

            if (isUnderground || isUnderwater) {
                TunnelFinisher.decorateSegment(level, centerPos, normal,
                        segmentIndex, RailwaysUntoldConfig.getDefault());
                segmentIndex++;
            }
        }
    }
    
    /**
     * Updates lighting for straight line area.
     */
    private static void updateLightingForStraightLine(ServerLevel level, BlockPos start, BlockPos end) {
        // Negative config values are clamped to 0 before the margin is added.
        int horizontalRadius = Math.max(0, RailwaysUntoldConfig.getHorizontalExpansion());
        int verticalHeight = Math.max(0, RailwaysUntoldConfig.getVerticalExpansion());

        // Add some margin for lighting propagation
        int lightingHorizontalRadius = horizontalRadius + 7;
        // The box reaches at least 27 blocks above the higher endpoint. A vertical expansion of 5
        // gives 27, 25 gives 32, and a horizontal expansion of 3 gives a radius of 10. Below, it
        // goes down only one block.
        int lightingVerticalHeight = Math.max(verticalHeight, 20) + 7;

        BlockPos lightingMin = new BlockPos(
                Math.min(start.getX(), end.getX()) - lightingHorizontalRadius,
                Math.min(start.getY(), end.getY()) - 1,
                Math.min(start.getZ(), end.getZ()) - lightingHorizontalRadius
        );
        BlockPos lightingMax = new BlockPos(
                Math.max(start.getX(), end.getX()) + lightingHorizontalRadius,
                Math.max(start.getY(), end.getY()) + lightingVerticalHeight,
                Math.max(start.getZ(), end.getZ()) + lightingHorizontalRadius
        );
        LightingUpdateUtil.updateLightingForArea(level, lightingMin, lightingMax);
    }
}
