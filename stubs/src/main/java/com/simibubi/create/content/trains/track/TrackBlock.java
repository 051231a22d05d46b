// Stand-in for Create's TrackBlock: a track block whose SHAPE says how it runs; HAS_BE marks one that holds
// curves (and so a TrackBlockEntity). Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.track;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.Vec3;

public class TrackBlock extends Block implements ITrackBlock, EntityBlock {
    public static final EnumProperty<TrackShape> SHAPE = EnumProperty.create("shape", TrackShape.class);
    public static final BooleanProperty HAS_BE = BooleanProperty.create("turn");

    private final TrackMaterial material;

    public TrackBlock(BlockBehaviour.Properties properties, TrackMaterial material) {
        super(properties);
        this.material = material;
        registerDefaultState(defaultBlockState().setValue(SHAPE, TrackShape.ZO).setValue(HAS_BE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only shape and turn are defined here. Create's track block also has a waterlogged
        // property, so its block states differ.
        builder.add(SHAPE, HAS_BE);
    }

    @Override
    public List<Vec3> getTrackAxes(BlockGetter world, BlockPos pos, BlockState state) {
        return state.getValue(SHAPE).getAxes();
    }

    /** Slopes climb through the block, so their rails are half a block up at its centre. */
    @Override
    public double getElevationAtCenter(BlockGetter world, BlockPos pos, BlockState state) {
        return state.getValue(SHAPE).isSlope() ? 0.5 : 0;
    }

    @Override
    public TrackMaterial getMaterial() { return material; }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(HAS_BE) ? new TrackBlockEntity(pos, state) : null;
    }
}
