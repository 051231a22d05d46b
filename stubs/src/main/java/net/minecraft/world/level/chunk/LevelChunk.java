// Stand-in for Minecraft's LevelChunk: a chunk loaded in a level, owning its block entities. Holds only what Railways Untold calls.
package net.minecraft.world.level.chunk;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public Level getLevel() { return level; }

    /** Sets the block; the block entity follows: removed with its block, made by an EntityBlock placed here. */
    @Override
    @Nullable
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        BlockState old = super.setBlockState(pos, state, isMoving);
        if (old == null) return null;
        if (old.getBlock() != state.getBlock() && old.hasBlockEntity()) removeBlockEntity(pos);
        if (state.hasBlockEntity()) {
            BlockEntity existing = blockEntities.get(pos);
            if (existing == null || !existing.getType().isValid(state)) {
                BlockEntity created = ((EntityBlock) state.getBlock()).newBlockEntity(pos.immutable(), state);
                if (created != null) setBlockEntity(created);
            } else {
                existing.setBlockState(state);
            }
        }
        return old;
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(level);
        super.setBlockEntity(blockEntity);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    /** Lays the generated blocks and sets the heightmaps from them (the generator calls it once, before loading). */
    public void finishGeneration() {
        primeHeightmaps();
        setUnsaved(false);
    }
}
