package com.prilevik.railwaysuntold.blocks.gui;

import com.prilevik.railwaysuntold.registry.ModMenuTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Track Location Connector Menu
 * Server-side container data for the connector GUI: the connector's position, no item slots.
 */
public class TrackLocationConnectorMenu extends AbstractContainerMenu {
    private final BlockPos blockPos;

    /** Server-side constructor */
    public TrackLocationConnectorMenu(int containerId, Inventory playerInventory, BlockPos blockPos) {
        super(ModMenuTypes.TRACK_LOCATION_CONNECTOR.get(), containerId);
        this.blockPos = blockPos;
    }

    /** Client-side constructor: reads the position the block entity's saveExtraData wrote. */
    public TrackLocationConnectorMenu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData) {
        this(containerId, playerInventory, extraData.readBlockPos());
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
