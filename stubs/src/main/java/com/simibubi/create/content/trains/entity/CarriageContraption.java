// Stand-in for Create's CarriageContraption: the blocks a carriage carries, assembled facing assemblyDirection,
// with which ends have Train Controls and which seats are conductor seats. Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsBlock;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

public class CarriageContraption extends Contraption {
    private boolean forwardControls;
    private boolean backwardControls;
    private boolean sidewaysControls;
    private Direction assemblyDirection = Direction.SOUTH;
    /** Conductor seats: the seat's position to whether it drives forward and backward. */
    public Map<BlockPos, Couple<Boolean>> conductorSeats = new LinkedHashMap<>();

    public CarriageContraption() {}

    public Direction getAssemblyDirection() { return assemblyDirection; }

    /** Captures the block; Train Controls facing along the assembly axis give the carriage a driving end. */
    @Override
    protected Pair<StructureBlockInfo, BlockEntity> capture(Level world, BlockPos pos) {
        Pair<StructureBlockInfo, BlockEntity> captured = super.capture(world, pos);
        BlockState state = captured.getLeft().state();
        if (state.is(AllBlocks.CONTROLS)) {
            Direction facing = state.getValue(ControlsBlock.FACING);
            if (facing.getAxis() != assemblyDirection.getAxis()) sidewaysControls = true;
            else if (facing == assemblyDirection) forwardControls = true;
            else backwardControls = true;
        }
        return captured;
    }

    /** Whether the seat at pos sits at Train Controls on its side facing back toward it. */
    public boolean inControl(BlockPos pos, Direction direction) {
        BlockPos controlsPos = pos.relative(direction);
        StructureBlockInfo info = blocks.get(controlsPos);
        if (info == null || !info.state().is(AllBlocks.CONTROLS)) return false;
        return info.state().getValue(ControlsBlock.FACING) == direction.getOpposite();
    }

    @Override
    public void readNBT(Level world, CompoundTag nbt, boolean spawnData) {
        super.readNBT(world, nbt, spawnData);
        if (nbt.contains("AssemblyDirection")) assemblyDirection = Direction.valueOf(nbt.getString("AssemblyDirection"));
        forwardControls = nbt.getBoolean("FrontControls");
        backwardControls = nbt.getBoolean("BackControls");
        conductorSeats.clear();
        ListTag seats = nbt.getList("ConductorSeats", Tag.TAG_COMPOUND);
        for (int i = 0; i < seats.size(); i++) {
            CompoundTag seat = seats.getCompound(i);
            conductorSeats.put(NbtUtils.readBlockPos(seat.getCompound("Pos")),
                Couple.create(seat.getBoolean("Forward"), seat.getBoolean("Backward")));
        }
    }

    @Override
    public CompoundTag writeNBT(boolean spawnPacket) {
        CompoundTag nbt = super.writeNBT(spawnPacket);
        nbt.putString("Type", "create:carriage");
        nbt.putString("AssemblyDirection", assemblyDirection.name());
        nbt.putBoolean("FrontControls", forwardControls);
        nbt.putBoolean("BackControls", backwardControls);
        ListTag seats = new ListTag();
        conductorSeats.forEach((pos, drives) -> {
            CompoundTag seat = new CompoundTag();
            seat.put("Pos", NbtUtils.writeBlockPos(pos));
            seat.putBoolean("Forward", drives.getFirst());
            seat.putBoolean("Backward", drives.getSecond());
            seats.add(seat);
        });
        nbt.put("ConductorSeats", seats);
        return nbt;
    }
}
