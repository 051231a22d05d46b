/*
 * Used on a Create controls block that is not already a cruise control, this item replaces that
 * block in place with the cruise control block. The new block keeps the old block's facing, open
 * and virtual properties. The item then plays an anvil sound and uses up one item unless the
 * player is in creative mode.
 */
package com.prilevik.railwaysuntold.blocks.core;

import com.simibubi.create.content.contraptions.actors.trainControls.ControlsBlock;
import com.prilevik.railwaysuntold.registry.ModBlocks;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

public class CruiseControlItem extends BlockItem {

    public CruiseControlItem(CruiseControlBlock block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos clickedPos = context.getClickedPos();
        BlockState clickedState = level.getBlockState(clickedPos);

        // The second test skips blocks that are already cruise controls, so converting one again
        // cannot use up an item for no change.
        if (clickedState.getBlock() instanceof ControlsBlock
                && !(clickedState.getBlock() instanceof CruiseControlBlock)) {

            if (!level.isClientSide()) {
                BlockState newState = ModBlocks.CRUISE_CONTROL.get().defaultBlockState()
                        .setValue(ControlsBlock.FACING,
                                clickedState.getValue(ControlsBlock.FACING))
                        .setValue(ControlsBlock.OPEN,
                                clickedState.getValue(ControlsBlock.OPEN))
                        .setValue(ControlsBlock.VIRTUAL,
                                clickedState.getValue(ControlsBlock.VIRTUAL));

                level.setBlock(clickedPos, newState, Block.UPDATE_ALL);

                level.playSound(null, clickedPos, SoundEvents.ANVIL_PLACE,
                        SoundSource.BLOCKS, 0.3f, 1.5f);

                // With no player in the context, or in creative mode, the stack is not shrunk.
                if (context.getPlayer() != null && !context.getPlayer().getAbilities().instabuild) {
                    context.getItemInHand().shrink(1);
                }
            }

            return InteractionResult.sidedSuccess(level.isClientSide());
        }

        // This override never calls the inherited BlockItem placement. For any other target the
        // item does nothing and lets the click pass.
        return InteractionResult.PASS;
    }
}
