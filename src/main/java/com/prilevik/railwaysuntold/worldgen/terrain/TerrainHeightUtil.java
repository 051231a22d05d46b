package com.prilevik.railwaysuntold.worldgen.terrain;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Column heights in the loaded world: where track would sit on the ground, where a water
 * surface is, and Y-range overlap tests.
 */
public final class TerrainHeightUtil {

    private TerrainHeightUtil() {}

    /**
     * The Y a track would occupy resting on the ground at {@code pos}'s column: one above the
     * topmost ground block, looking through water, air, trees and leaves.
     */
    public static int getGroundLevel(ServerLevel level, BlockPos pos) {
        int x = pos.getX();
        int z = pos.getZ();
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        int minY = level.getMinBuildHeight();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        while (y > minY) {
            BlockState below = level.getBlockState(cursor.set(x, y - 1, z));
            if (!isOverGround(below)) break;
            y--;
        }
        return y;
    }

    /** Y of the water surface block in the column, or -1 when the column's surface is not water. */
    public static int getWaterSurfaceY(ServerLevel level, int x, int z) {
        int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        BlockState state = level.getBlockState(new BlockPos(x, top, z));
        return state.is(Blocks.WATER) ? top : -1;
    }

    /** True if [minY, maxY] reaches into [trackY - tolerance, trackY + tolerance]. */
    public static boolean doesYRangeOverlap(int minY, int maxY, int trackY, int tolerance) {
        return maxY >= trackY - tolerance && minY <= trackY + tolerance;
    }

    private static boolean isOverGround(BlockState state) {
        return state.isAir()
            || !state.getFluidState().isEmpty()
            || state.is(BlockTags.LOGS)
            || state.is(BlockTags.LEAVES);
    }
}
