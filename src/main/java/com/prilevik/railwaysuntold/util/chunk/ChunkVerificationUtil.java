package com.prilevik.railwaysuntold.util.chunk;

import com.prilevik.railwaysuntold.worldgen.placement.AutoLoadController;

import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * Checks that the chunks an operation will touch are loaded, or will be loaded by nearby players,
 * before the operation runs.
 */
public final class ChunkVerificationUtil {

    private ChunkVerificationUtil() {}

    /** Whether every chunk of the box spanned by the two corners (in any order) is loaded. */
    public static boolean areBoundingBoxChunksLoaded(ServerLevel level, BlockPos cornerA, BlockPos cornerB) {
        return areBoundingBoxChunksLoaded(level, cornerA, cornerB, 0);
    }

    /** Whether every chunk of the box spanned by the two corners, widened by {@code paddingBlocks}, is loaded. */
    public static boolean areBoundingBoxChunksLoaded(ServerLevel level, BlockPos cornerA, BlockPos cornerB,
                                                     int paddingBlocks) {
        int minChunkX = ChunkCoordinateUtil.getChunkX(Math.min(cornerA.getX(), cornerB.getX()) - paddingBlocks);
        int maxChunkX = ChunkCoordinateUtil.getChunkX(Math.max(cornerA.getX(), cornerB.getX()) + paddingBlocks);
        int minChunkZ = ChunkCoordinateUtil.getChunkZ(Math.min(cornerA.getZ(), cornerB.getZ()) - paddingBlocks);
        int maxChunkZ = ChunkCoordinateUtil.getChunkZ(Math.max(cornerA.getZ(), cornerB.getZ()) + paddingBlocks);
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                if (ChunkCoordinateUtil.getLoadedChunk(level, cx, cz) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Whether every one of {@code chunks} lies within {@code rangeChunks} chunks (chessboard distance)
     * of some player in the level, so that it will be loaded without forcing it (always, during a managed
     * autoload session, which loads them).
     */
    public static boolean areChunksWithinPlayerRange(ServerLevel level, Collection<ChunkPos> chunks, int rangeChunks) {
        if (AutoLoadController.isActive()) {
            // A managed autoload session force-loads the chunks heads wait for.
            return true;
        }
        for (ChunkPos chunk : chunks) {
            boolean near = false;
            for (ServerPlayer player : level.players()) {
                if (new ChunkPos(player.blockPosition()).getChessboardDistance(chunk) <= rangeChunks) {
                    near = true;
                    break;
                }
            }
            if (!near) {
                return false;
            }
        }
        return true;
    }
}
