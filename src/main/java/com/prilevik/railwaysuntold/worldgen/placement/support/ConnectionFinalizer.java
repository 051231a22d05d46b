package com.prilevik.railwaysuntold.worldgen.placement.support;

import com.prilevik.railwaysuntold.util.block.ChunkSafeBlockAccess;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Collects bridge blocks whose shape depends on their neighbours (fences, walls, panes) while a
 * deck is stamped, then recomputes their shapes once all of them are in place.
 */
final class ConnectionFinalizer {

    private final Set<BlockPos> positions = new LinkedHashSet<>();

    /** Records {@code pos} when {@code state} connects to its neighbours. */
    void recordIfConnectable(BlockState state, BlockPos pos) {
        if (state.getBlock() instanceof FenceBlock || state.getBlock() instanceof WallBlock
                || state.getBlock() instanceof IronBarsBlock) {
            positions.add(pos.immutable());
        }
    }

    /** Updates the shapes of the recorded blocks against their neighbours and forgets them. */
    void finish(ServerLevel level) {
        for (BlockPos pos : positions) {
            BlockState current = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, pos);
            if (current == null) continue;
            BlockState updated = current;
            for (Direction dir : Direction.values()) {
                BlockPos neighborPos = pos.relative(dir);
                BlockState neighbor = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, neighborPos);
                if (neighbor != null) {
                    updated = updated.updateShape(dir, neighbor, level, pos, neighborPos);
                }
            }
            if (updated != current) {
                ChunkSafeBlockAccess.setBlockStateNonBlocking(level, pos, updated, true);
            }
        }
        positions.clear();
    }
}
