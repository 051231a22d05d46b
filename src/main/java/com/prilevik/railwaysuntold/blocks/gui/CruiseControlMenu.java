package com.prilevik.railwaysuntold.blocks.gui;

import com.prilevik.railwaysuntold.registry.ModMenuTypes;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Cruise Control Menu
 * Server-side container data for the cruise control GUI
 * No actual item slots - this is a direct interaction GUI
 */
public class CruiseControlMenu extends AbstractContainerMenu {
    /**
     * All state is fixed at construction. The menu holds a snapshot and does not follow later
     * changes to the block entity.
     */
    private final BlockPos blockPos;
    private final float currentSpeed;
    private final int contraptionEntityId;
    private final boolean manualMode;
    private final boolean openedFromRemote;
    private final boolean stopWhenOffTrain;

    /**
     * Server-side constructor
     * @param containerId The container ID
     * @param playerInventory The player's inventory
     * @param blockPos The block position
     * @param currentSpeed The current cruise control speed
     * @param contraptionEntityId The contraption entity ID, or -1 if not on contraption
     * @param manualMode Whether manual throttle mode is active
     */
    public CruiseControlMenu(int containerId, Inventory playerInventory, BlockPos blockPos, float currentSpeed, int contraptionEntityId, boolean manualMode) {
        // Defaults to not opened from a remote and no stop-when-off.
        this(containerId, playerInventory, blockPos, currentSpeed, contraptionEntityId, manualMode, false, false);
    }

    /**
     * Constructor with all options
     * @param containerId The container ID
     * @param playerInventory The player's inventory
     * @param blockPos The block position
     * @param currentSpeed The current cruise control speed
     * @param contraptionEntityId The contraption entity ID, or -1 if not on contraption
     * @param manualMode Whether manual throttle mode is active
     * @param openedFromRemote Whether opened from remote in inventory
     * @param stopWhenOffTrain Whether to stop when player gets off train
     */
    public CruiseControlMenu(int containerId, Inventory playerInventory, BlockPos blockPos, float currentSpeed, int contraptionEntityId, boolean manualMode, boolean openedFromRemote, boolean stopWhenOffTrain) {
        super(ModMenuTypes.CRUISE_CONTROL.get(), containerId);

        this.blockPos = blockPos;
        this.currentSpeed = currentSpeed;
        this.contraptionEntityId = contraptionEntityId;
        this.manualMode = manualMode;
        this.openedFromRemote = openedFromRemote;
        this.stopWhenOffTrain = stopWhenOffTrain;
    }

    /**
     * Client-side constructor
     * @param containerId The container ID
     * @param playerInventory The player's inventory
     * @param extraData Extra data sent from server (block position, current speed, contraption ID, manual mode, remote flag, stop when off flag)
     */
    public CruiseControlMenu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData) {
        // Java evaluates arguments left to right, so these reads run in wire order. They must
        // match the writer: position, speed, contraption id, manual, remote, stop.
        this(containerId, playerInventory,
             extraData.readBlockPos(),
             extraData.readFloat(),
             extraData.readInt(),
             extraData.readBoolean(),
             extraData.readBoolean(),
             extraData.readBoolean());
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    public float getCurrentSpeed() {
        return currentSpeed;
    }

    public int getContraptionEntityId() {
        return contraptionEntityId;
    }

    public boolean isManualMode() {
        return manualMode;
    }

    public boolean isOnContraption() {
        // Only -1 means not on a contraption. Any other id, 0 included, counts as on one.
        return contraptionEntityId != -1;
    }

    public boolean isOpenedFromRemote() {
        return openedFromRemote;
    }

    public boolean isStopWhenOffTrain() {
        return stopWhenOffTrain;
    }

    /**
     * There are no slots, so shift-click always moves nothing.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // No slots to move
        return ItemStack.EMPTY;
    }

    /**
     * Always true, so the menu is never closed for distance or because the block was removed.
     */
    @Override
    public boolean stillValid(Player player) {
        // GUI is valid as long as it's open
        return true;
    }
}
