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

    /** The chunk as it is saved: its blocks and its block entities (each as it saves itself, with its position). */
    public net.minecraft.nbt.CompoundTag write() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.putInt("xPos", chunkPos.x);
        tag.putInt("zPos", chunkPos.z);
        writeBlocks(tag);
        net.minecraft.nbt.ListTag entities = new net.minecraft.nbt.ListTag();
        for (BlockEntity blockEntity : new java.util.ArrayList<>(blockEntities.values())) {
            entities.add(blockEntity.saveWithFullMetadata());
        }
        tag.put("block_entities", entities);
        return tag;
    }

    /** Fills this (new) chunk from what write saved: blocks, then each block entity made by its block and loaded. */
    public void read(net.minecraft.nbt.CompoundTag tag) {
        readBlocks(tag);
        net.minecraft.nbt.ListTag entities = tag.getList("block_entities", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            net.minecraft.nbt.CompoundTag saved = entities.getCompound(i);
            BlockPos pos = new BlockPos(saved.getInt("x"), saved.getInt("y"), saved.getInt("z"));
            BlockState state = getBlockState(pos);
            if (!(state.getBlock() instanceof EntityBlock entityBlock)) continue;
            BlockEntity blockEntity = entityBlock.newBlockEntity(pos, state);
            if (blockEntity == null) continue;
            blockEntity.load(saved);
            setBlockEntity(blockEntity);
        }
        setUnsaved(false);
    }

    /** Lays the generated blocks and sets the heightmaps from them (the generator calls it once, before loading). */
    public void finishGeneration() {
        primeHeightmaps();
        setUnsaved(false);
    }
}
