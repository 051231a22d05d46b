package com.prilevik.railwaysuntold.worldgen.terrain;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Tells whether a track slice runs underground: the ground surface in its column lies above
 * the cleared track space.
 */
public final class UndergroundDetector {

    private UndergroundDetector() {}

    public static boolean isSegmentUnderground(ServerLevel level, BlockPos trackPos) {
        int clearanceTop = trackPos.getY() + Math.max(1, RailwaysUntoldConfig.getVerticalExpansion());
        return TerrainHeightUtil.getGroundLevel(level, trackPos) > clearanceTop;
    }
}
