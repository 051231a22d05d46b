// Stand-in for Minecraft's BlockEntity: data kept at a block's position, saved as NBT (1.20.1 load/saveAdditional).
// Holds only what Railways Untold calls.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * setChanged here only flags the chunk unsaved; vanilla's also updates neighbouring comparators'
 * output signal.
 */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    @Nullable
    protected Level level;
    private BlockState blockState;
    private boolean remove;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = blockState;
    }

    public BlockEntityType<?> getType() { return type; }

    public BlockPos getBlockPos() { return worldPosition; }

    public BlockState getBlockState() { return blockState; }

    public void setBlockState(BlockState state) { this.blockState = state; }

    @Nullable
    public Level getLevel() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public void load(CompoundTag tag) {}

    protected void saveAdditional(CompoundTag tag) {}

    public CompoundTag saveWithoutMetadata() {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag);
        return tag;
    }

    public CompoundTag saveWithFullMetadata() {
        // Adds only x, y and z; vanilla's saveWithFullMetadata also writes the type's "id".
        CompoundTag tag = saveWithoutMetadata();
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    /** Marks the chunk holding this block entity as changed, so it is saved. */
    public void setChanged() {
        LevelChunk chunk = level == null ? null : level.getChunkSource().getChunkNow(worldPosition.getX() >> 4, worldPosition.getZ() >> 4);
        if (chunk != null) chunk.setUnsaved(true);
    }

    public boolean isRemoved() { return remove; }

}
