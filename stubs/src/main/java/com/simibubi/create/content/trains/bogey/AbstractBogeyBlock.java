// Stand-in for Create's AbstractBogeyBlock: a train bogey block, standing on track along its AXIS, with the
// spacing of its two wheel points. Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.bogey;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public abstract class AbstractBogeyBlock<T extends BlockEntity> extends Block {
    /**
     * Y is allowed here; Create's AXIS takes only X or Z.
     */
    public static final EnumProperty<Direction.Axis> AXIS = EnumProperty.create("axis", Direction.Axis.class);

    protected AbstractBogeyBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(AXIS, Direction.Axis.Z));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }

    /** Distance between the bogey's two wheel points on the track. */
    public abstract double getWheelPointSpacing();
}
