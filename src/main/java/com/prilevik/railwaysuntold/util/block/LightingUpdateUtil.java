package com.prilevik.railwaysuntold.util.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Re-lights an area after bulk block changes (tunnels, cleared corridors) so no dark or
 * over-bright patches stay behind.
 */
public final class LightingUpdateUtil {

    private LightingUpdateUtil() {}

    /** Queues a light check for every block of the box between the two corners (in any order). */
    public static void updateLightingForArea(ServerLevel level, BlockPos cornerA, BlockPos cornerB) {
        LevelLightEngine lightEngine = level.getLightEngine();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Math.min(cornerA.getX(), cornerB.getX()); x <= Math.max(cornerA.getX(), cornerB.getX()); x++) {
            for (int z = Math.min(cornerA.getZ(), cornerB.getZ()); z <= Math.max(cornerA.getZ(), cornerB.getZ()); z++) {
                for (int y = Math.min(cornerA.getY(), cornerB.getY()); y <= Math.max(cornerA.getY(), cornerB.getY()); y++) {
                    pos.set(x, y, z);
                    lightEngine.checkBlock(pos);
                }
            }
        }
    }
}
