/*
 * Converts a city center chunk to the middle block of that chunk at the surface height.
 */
package com.prilevik.railwaysuntold.worldgen.integration.lostcities;

import net.minecraft.core.BlockPos;

public record CitySample(int centerChunkX, int centerChunkZ, int surfaceY) {
    public BlockPos centerBlock() {
        // Chunk 3 gives block 48 + 8 = 56, the center column of that chunk.
        return new BlockPos((centerChunkX << 4) + 8, surfaceY, (centerChunkZ << 4) + 8);
    }
}
