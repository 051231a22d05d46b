/*
 * Turns a Create controls block into a cruise control station that has its own block entity. A
 * plain right-click while holding a cruise control remote links the remote to this block's
 * position. A sneaking right-click opens the cruise control menu from the server, using the block
 * entity's configured speed and manual flag. Any other click keeps the normal controls behaviour.
 */
package com.prilevik.railwaysuntold.blocks.core;

import com.simibubi.create.content.contraptions.actors.trainControls.ControlsBlock;
import com.prilevik.railwaysuntold.blocks.core.entity.CruiseControlBlockEntity;
import com.prilevik.railwaysuntold.blocks.gui.CruiseControlMenu;

import dev.architectury.registry.menu.MenuRegistry;

import javax.annotation.Nullable;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.SimpleMenuProvider;

public class CruiseControlBlock extends ControlsBlock implements EntityBlock {

    public CruiseControlBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Acts only for a server player. If the block entity is missing or of another type, the menu
     * still opens, with speed 0 and manual mode off.
     */
    private void openCruiseGui(Level level, BlockPos pos, Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            BlockEntity be = level.getBlockEntity(pos);
            float speed = 0;
            boolean manual = false;
            if (be instanceof CruiseControlBlockEntity cruiseEntity) {
                speed = cruiseEntity.getConfiguredSpeed();
                manual = cruiseEntity.isManualMode();
            }
            // These values are copied into effectively final locals because both lambdas below
            // capture them.
            final float currentSpeed = speed;
            final boolean manualMode = manual;
            MenuRegistry.openExtendedMenu(serverPlayer,
                    new SimpleMenuProvider(
                            (id, inv, menuPlayer) -> new CruiseControlMenu(id, inv, pos, currentSpeed, -1, manualMode),
                            Component.translatable("block.railwaysuntold.cruise_control")
                    ),
                    buf -> {
                        // Whatever reads this buffer must read the same fields, of the same types,
                        // in this exact order: position, float, int, boolean, boolean, boolean.
                        buf.writeBlockPos(pos);
                        buf.writeFloat(currentSpeed);
                        buf.writeInt(-1);
                        buf.writeBoolean(manualMode);
                        buf.writeBoolean(false); // openedFromRemote
                        buf.writeBoolean(false); // stopWhenOffTrain (no train context in GUI)
                    });
        }
    }

    @Override
    public InteractionResult use(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
        ItemStack heldStack = player.getItemInHand(hand);

        // The remote check comes before the sneak check, so a remote held without sneaking links
        // instead of driving the controls. Sneaking with a remote falls through to the menu
        // branch.
        if (!player.isShiftKeyDown() && heldStack.getItem() instanceof CruiseControlRemoteItem) {
            if (!level.isClientSide()) {
                // Linking and the message happen only on the server. sidedSuccess gives SUCCESS on
                // the client and CONSUME on the server, so neither side passes the click on.
                CruiseControlRemoteItem.linkToWorld(heldStack, pos, level);
                player.displayClientMessage(
                        Component.translatable("message.railwaysuntold.cruise_control_remote.linked"), true);
            }
            return InteractionResult.sidedSuccess(level.isClientSide());
        }

        if (player.isShiftKeyDown()) {
            if (!level.isClientSide()) {
                openCruiseGui(level, pos, player);
            }
            return InteractionResult.sidedSuccess(level.isClientSide());
        }

        // Any other click, with no sneak and no remote, gets the inherited controls handling.
        return super.use(state, level, pos, player, hand, hitResult);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CruiseControlBlockEntity(pos, state);
    }
}
