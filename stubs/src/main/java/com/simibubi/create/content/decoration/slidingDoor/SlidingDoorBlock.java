// Stand-in for Create's SlidingDoorBlock: a door that slides aside; VISIBLE is false while a moving train draws
// it instead. Holds only what Railways Untold calls.
package com.simibubi.create.content.decoration.slidingDoor;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class SlidingDoorBlock extends DoorBlock {
    public static final BooleanProperty VISIBLE = BooleanProperty.create("visible");

    public SlidingDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(VISIBLE, true));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(VISIBLE);
    }
}
