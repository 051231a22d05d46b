/*
 * Block entity that holds no state of its own and serves as the menu provider for its block. Both
 * createMenu and saveExtraData use only this block's world position, so the server menu and the
 * data sent along with the menu opening carry the same single value.
 */
package com.prilevik.railwaysuntold.blocks.core.entity;

import com.prilevik.railwaysuntold.blocks.gui.TrackLocationConnectorMenu;
import com.prilevik.railwaysuntold.registry.ModBlockEntities;

import dev.architectury.registry.menu.ExtendedMenuProvider;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TrackLocationConnectorBlockEntity extends BlockEntity implements ExtendedMenuProvider {

    public TrackLocationConnectorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TRACK_LOCATION_CONNECTOR.get(), pos, state);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.railwaysuntold.track_location_connector");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // The server-side menu gets just the container id, the player inventory and this block's
        // position.
        return new TrackLocationConnectorMenu(containerId, playerInventory, this.worldPosition);
    }

    @Override
    public void saveExtraData(FriendlyByteBuf buf) {
        // Exactly one block position is written, so whatever reads this buffer must read one
        // position and nothing more.
        buf.writeBlockPos(this.worldPosition);
    }
}
