package com.prilevik.railwaysuntold.worldgen.terrain;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Tells whether a track slice is in contact with water: water just beyond either side wall
 * or just above the cleared space.
 */
public final class UnderwaterDetector {

    private UnderwaterDetector() {}

    /**
     * @param normal horizontal unit vector across the track
     */
    public static boolean isSegmentUnderwater(ServerLevel level, BlockPos trackPos, Vec3 normal) {
        int side = Math.max(0, RailwaysUntoldConfig.getHorizontalExpansion()) + 1;
        int height = Math.max(1, RailwaysUntoldConfig.getVerticalExpansion());
        int nx = (int) Math.round(normal.x);
        int nz = (int) Math.round(normal.z);
        for (int dy = 0; dy <= height; dy++) {
            if (isFluid(level, trackPos.offset(nx * side, dy, nz * side))) return true;
            if (isFluid(level, trackPos.offset(-nx * side, dy, -nz * side))) return true;
        }
        for (int o = -side + 1; o < side; o++) {
            if (isFluid(level, trackPos.offset(nx * o, height + 1, nz * o))) return true;
        }
        return false;
    }

    private static boolean isFluid(ServerLevel level, BlockPos pos) {
        return !level.getBlockState(pos).getFluidState().isEmpty();
    }
}
