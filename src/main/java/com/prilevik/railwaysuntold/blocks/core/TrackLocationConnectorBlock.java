/*
 * A block whose right-click, on the server and in the overworld only, opens the menu that its own
 * block entity provides. In other dimensions the player gets a message and the click fails. It
 * creates a connector block entity for each placed block. It overrides BaseEntityBlock's default
 * invisible render shape so that its model is drawn.
 */
package com.prilevik.railwaysuntold.blocks.core;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.blocks.core.entity.TrackLocationConnectorBlockEntity;

import dev.architectury.registry.menu.MenuRegistry;

import javax.annotation.Nullable;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.slf4j.Logger;

public class TrackLocationConnectorBlock extends BaseEntityBlock {
    private static final Logger LOGGER = LogUtils.getLogger();

    public TrackLocationConnectorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(BlockState state, Level level, BlockPos pos, Player player,
                                  InteractionHand hand, BlockHitResult hitResult) {
        if (level.isClientSide()) {
            // The client reports success straight away and leaves every check to the server.
            return InteractionResult.SUCCESS;
        }

        if (level.dimension() != Level.OVERWORLD) {
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.sendSystemMessage(
                    Component.translatable("message.railwaysuntold.overworld_only"));
            }
            return InteractionResult.FAIL;
        }

        BlockEntity blockEntity = level.getBlockEntity(pos);
        // The connector entity itself is passed as the extended menu provider, so it has to
        // implement that interface and supply the menu plus its extra data. If the block entity is
        // missing or of another type, nothing opens.
        if (blockEntity instanceof TrackLocationConnectorBlockEntity connectorEntity
                && player instanceof ServerPlayer serverPlayer) {
            MenuRegistry.openExtendedMenu(serverPlayer,
                    connectorEntity);

            LOGGER.info("[TRACK-CONNECTOR] Opened GUI for player {} at {}",
                player.getName().getString(), pos);
        }

        // The click is consumed even when no menu was opened.
        return InteractionResult.CONSUME;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TrackLocationConnectorBlockEntity(pos, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders nothing by default, and MODEL makes the block's model draw.
        return RenderShape.MODEL;
    }
}
