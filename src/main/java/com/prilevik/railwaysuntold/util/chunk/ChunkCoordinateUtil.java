package com.prilevik.railwaysuntold.util.chunk;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Chunk coordinates and loaded-chunk look-ups that never load or generate a chunk.
 */
public final class ChunkCoordinateUtil {

    private ChunkCoordinateUtil() {}

    public static int getChunkX(int blockX) {
        return blockX >> 4;
    }

    public static int getChunkZ(int blockZ) {
        return blockZ >> 4;
    }

    /** The chunk if it is loaded and fully generated, else null; nothing is loaded. */
    @Nullable
    public static LevelChunk getLoadedChunk(ServerLevel level, int chunkX, int chunkZ) {
        return level.getChunkSource().getChunkNow(chunkX, chunkZ);
    }

    @Nullable
    public static LevelChunk getLoadedChunk(ServerLevel level, ChunkPos chunkPos) {
        return getLoadedChunk(level, chunkPos.x, chunkPos.z);
    }

    /** The loaded chunk holding the block at {@code pos}, else null. */
    @Nullable
    public static LevelChunk getLoadedChunk(ServerLevel level, BlockPos pos) {
        return getLoadedChunk(level, getChunkX(pos.getX()), getChunkZ(pos.getZ()));
    }

    public static boolean isChunkLoaded(ServerLevel level, ChunkPos chunkPos) {
        return getLoadedChunk(level, chunkPos) != null;
    }

    public static boolean isChunkLoaded(ServerLevel level, BlockPos pos) {
        return getLoadedChunk(level, pos) != null;
    }
}
