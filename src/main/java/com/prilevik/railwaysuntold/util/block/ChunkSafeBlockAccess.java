package com.prilevik.railwaysuntold.util.block;

import com.prilevik.railwaysuntold.util.chunk.ChunkCoordinateUtil;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Block reads and writes that only touch loaded chunks: world generation ahead of the players
 * must never load (or generate) a chunk by reading or writing one block.
 */
public final class ChunkSafeBlockAccess {

    private ChunkSafeBlockAccess() {}

    /** The block state at {@code pos}, or null when its chunk is not loaded. */
    @Nullable
    public static BlockState getBlockStateNonBlocking(ServerLevel level, BlockPos pos) {
        if (level.isOutsideBuildHeight(pos)) {
            return null;
        }
        LevelChunk chunk = ChunkCoordinateUtil.getLoadedChunk(level, pos);
        return chunk == null ? null : chunk.getBlockState(pos);
    }

    /**
     * Sets the block at {@code pos} if its chunk is loaded; {@code updateNeighbors} also updates the
     * neighbouring blocks (otherwise only clients are told). False when nothing was set.
     */
    public static boolean setBlockStateNonBlocking(ServerLevel level, BlockPos pos, BlockState state,
                                                   boolean updateNeighbors) {
        if (level.isOutsideBuildHeight(pos) || ChunkCoordinateUtil.getLoadedChunk(level, pos) == null) {
            return false;
        }
        return level.setBlock(pos, state, updateNeighbors ? Block.UPDATE_ALL : Block.UPDATE_CLIENTS);
    }
}
