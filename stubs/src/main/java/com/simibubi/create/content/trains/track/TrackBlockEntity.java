// Stand-in for Create's TrackBlockEntity: the curves leaving a track block, by the position of the block at
// their other end; the primary copy fills the cells along its curve with fake track. Holds only what Railways
// Untold calls.
package com.simibubi.create.content.trains.track;

import java.util.HashMap;
import java.util.Map;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.AllBlocks;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TrackBlockEntity extends BlockEntity {
    private final Map<BlockPos, BezierConnection> connections = new HashMap<>();

    public TrackBlockEntity(BlockPos pos, BlockState state) {
        super(AllBlockEntityTypes.TRACK, pos, state);
    }

    public Map<BlockPos, BezierConnection> getConnections() { return connections; }

    /** Stores the curve (from this block) and, for the primary copy, lays fake track along it. */
    public void addConnection(BezierConnection connection) {
        BezierConnection previous = connections.put(connection.getKey(), connection);
        if (previous != null && previous.isPrimary()) manageFakeTracksAlong(previous, true);
        if (connection.isPrimary()) manageFakeTracksAlong(connection, false);
        setChanged();
    }

    /**
     * Fills (or, with remove, clears) the cells the curve passes over with fake track: each column's cell
     * holding the rails, where it is free (or holds fake track).
     */
    public void manageFakeTracksAlong(BezierConnection connection, boolean remove) {
        Level level = getLevel();
        if (level == null || level.isClientSide()) return;
        BlockPos origin = connection.bePositions.getFirst();
        BlockState fake = AllBlocks.FAKE_TRACK.defaultBlockState();
        for (Map.Entry<Pair<Integer, Integer>, Double> column : connection.rasterise().entrySet()) {
            BlockPos cell = origin.offset(column.getKey().getFirst(), Mth.floor(column.getValue()),
                column.getKey().getSecond());
            BlockState present = level.getBlockState(cell);
            if (remove) {
                if (present.is(AllBlocks.FAKE_TRACK)) level.setBlock(cell, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
            } else if (present.isAir()) {
                level.setBlock(cell, fake, 3);
            }
        }
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        connections.clear();
        ListTag list = tag.getList("Connections", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            BezierConnection connection = new BezierConnection(list.getCompound(i), getBlockPos());
            connections.put(connection.getKey(), connection);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag) {
        super.saveAdditional(tag);
        ListTag list = new ListTag();
        connections.values().forEach(c -> list.add(c.write(getBlockPos())));
        tag.put("Connections", list);
    }
}
