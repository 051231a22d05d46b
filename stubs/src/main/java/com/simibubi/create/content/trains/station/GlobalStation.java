// Stand-in for Create's GlobalStation: a station as an edge point of the graph: its name, the station block it
// belongs to and the train standing at it. Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.station;

import java.util.UUID;

import javax.annotation.Nullable;

import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class GlobalStation extends TrackEdgePoint {
    /** The name a station has until it is given one. */
    public String name = "Track Station";
    public BlockPos blockEntityPos;
    public ResourceKey<Level> blockEntityDimension;
    /**
     * Plain references here, unlike Create's GlobalStation, which holds its trains through weak
     * references, so a station there does not keep a train alive.
     */
    @Nullable
    private Train presentTrain;
    @Nullable
    private Train reservedFor;

    public GlobalStation(UUID id) {
        super(id);
    }

    @Override
    public void blockEntityAdded(BlockEntity blockEntity, boolean front) {
        blockEntityPos = blockEntity.getBlockPos();
        Level level = blockEntity.getLevel();
        blockEntityDimension = level != null ? level.dimension() : null;
    }

    public void cancelReservation(Train train) {
        if (reservedFor == train) reservedFor = null;
    }

    /** The train arrived and stands at the station. */
    public void trainArrived(Train train) {
        presentTrain = train;
        reservedFor = train;
    }

    public void trainDeparted(Train train) {
        if (presentTrain == train) presentTrain = null;
        cancelReservation(train);
    }

    @Override
    public void write(CompoundTag tag) {
        super.write(tag);
        tag.putString("Name", name);
        if (blockEntityPos != null) tag.put("BlockEntityPos", NbtUtils.writeBlockPos(blockEntityPos));
        if (blockEntityDimension != null) tag.putString("BlockEntityDimension", blockEntityDimension.location().toString());
    }

    @Override
    public void read(CompoundTag tag) {
        super.read(tag);
        name = tag.getString("Name");
        if (tag.contains("BlockEntityPos")) blockEntityPos = NbtUtils.readBlockPos(tag.getCompound("BlockEntityPos"));
        if (tag.contains("BlockEntityDimension")) {
            blockEntityDimension = ResourceKey.create(Registries.DIMENSION, new ResourceLocation(tag.getString("BlockEntityDimension")));
        }
    }

    @Override
    public String toString() { return "GlobalStation[" + name + " at " + blockEntityPos + "]"; }
}
