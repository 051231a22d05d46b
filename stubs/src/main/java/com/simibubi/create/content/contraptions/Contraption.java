// Stand-in for Create's Contraption: the blocks a moving structure carries, by local position. Holds only what Railways Untold calls.
package com.simibubi.create.content.contraptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

public abstract class Contraption {
    protected Map<BlockPos, StructureBlockInfo> blocks = new HashMap<>();

    /** Seat positions, local. */
    protected List<BlockPos> seats = new ArrayList<>();
    /** The world position the local origin was taken from. */
    public BlockPos anchor = BlockPos.ZERO;

    public Map<BlockPos, StructureBlockInfo> getBlocks() { return blocks; }

    public List<BlockPos> getSeats() { return seats; }

    /** The block (world position) and its block entity, as the contraption takes them from the level. */
    protected Pair<StructureBlockInfo, BlockEntity> capture(Level world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        BlockEntity blockEntity = world.getBlockEntity(pos);
        CompoundTag nbt = blockEntity != null ? blockEntity.saveWithFullMetadata() : null;
        return Pair.of(new StructureBlockInfo(pos, state, nbt), blockEntity);
    }

    /** Reads Create's contraption layout: Blocks {Palette, BlockList [{Pos, State, Data}]}, Seats, Anchor. */
    public void readNBT(Level world, CompoundTag nbt, boolean spawnData) {
        // Only Blocks, Seats and Anchor are read here, and spawnData is ignored, while Create's
        // readNBT restores further keys too.
        blocks.clear();
        seats.clear();
        CompoundTag blocksTag = nbt.getCompound("Blocks");
        ListTag paletteTag = blocksTag.getList("Palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), paletteTag.getCompound(i)));
        }
        ListTag blockList = blocksTag.getList("BlockList", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag entry = blockList.getCompound(i);
            BlockPos pos = BlockPos.of(entry.getLong("Pos"));
            int index = entry.getInt("State");
            if (index < 0 || index >= palette.size()) continue;
            CompoundTag data = entry.contains("Data", Tag.TAG_COMPOUND) ? entry.getCompound("Data") : null;
            blocks.put(pos, new StructureBlockInfo(pos, palette.get(index), data));
        }
        ListTag seatsTag = nbt.getList("Seats", Tag.TAG_COMPOUND);
        for (int i = 0; i < seatsTag.size(); i++) seats.add(NbtUtils.readBlockPos(seatsTag.getCompound(i)));
        anchor = nbt.contains("Anchor", Tag.TAG_COMPOUND) ? NbtUtils.readBlockPos(nbt.getCompound("Anchor")) : BlockPos.ZERO;
    }

    /** Writes the layout readNBT reads. */
    public CompoundTag writeNBT(boolean spawnPacket) {
        // spawnPacket is ignored, and only the same three keys are written, while Create's
        // writeNBT writes more, including the contraption's type.
        CompoundTag nbt = new CompoundTag();
        List<BlockState> palette = new ArrayList<>();
        ListTag blockList = new ListTag();
        for (StructureBlockInfo info : blocks.values()) {
            int index = palette.indexOf(info.state());
            if (index < 0) {
                index = palette.size();
                palette.add(info.state());
            }
            CompoundTag entry = new CompoundTag();
            entry.putLong("Pos", info.pos().asLong());
            entry.putInt("State", index);
            if (info.nbt() != null) entry.put("Data", info.nbt().copy());
            blockList.add(entry);
        }
        ListTag paletteTag = new ListTag();
        palette.forEach(state -> paletteTag.add(NbtUtils.writeBlockState(state)));
        CompoundTag blocksTag = new CompoundTag();
        blocksTag.put("Palette", paletteTag);
        blocksTag.put("BlockList", blockList);
        nbt.put("Blocks", blocksTag);
        ListTag seatsTag = new ListTag();
        seats.forEach(seat -> seatsTag.add(NbtUtils.writeBlockPos(seat)));
        nbt.put("Seats", seatsTag);
        nbt.put("Anchor", NbtUtils.writeBlockPos(anchor));
        return nbt;
    }

}
