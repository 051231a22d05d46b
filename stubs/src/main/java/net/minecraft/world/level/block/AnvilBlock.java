// Stand-in for Minecraft's AnvilBlock. Holds only what Railways Untold calls.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class AnvilBlock extends Block {
    public AnvilBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.HORIZONTAL_FACING);
    }

    /** The next more damaged anvil, facing the same way, or null when a damaged anvil breaks. */
    @Nullable
    public static BlockState damage(BlockState state) {
        Block next = state.is(Blocks.ANVIL) ? Blocks.CHIPPED_ANVIL : state.is(Blocks.CHIPPED_ANVIL) ? Blocks.DAMAGED_ANVIL : null;
        return next == null ? null : next.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING,
                state.getValue(BlockStateProperties.HORIZONTAL_FACING));
    }
}
