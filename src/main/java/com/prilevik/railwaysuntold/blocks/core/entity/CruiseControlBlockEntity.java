package com.prilevik.railwaysuntold.blocks.core.entity;

import com.prilevik.railwaysuntold.blocks.gui.CruiseControlMenu;
import com.prilevik.railwaysuntold.registry.ModBlockEntities;

import dev.architectury.registry.menu.ExtendedMenuProvider;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Cruise Control Block Entity
 * Stores the configured speed and manual mode state for the block
 * Also implements ExtendedMenuProvider for GUI support
 */
public class CruiseControlBlockEntity extends BlockEntity implements ExtendedMenuProvider {
    // Configured speed (displayed in UI)
    private float configuredSpeed = 0.0f;

    // Manual mode: when true, the player controls the throttle directly
    private boolean manualMode = false;

    /**
     * The block type comes from the registry entry, so the entry must be registered before any of
     * these is created.
     */
    public CruiseControlBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CRUISE_CONTROL.get(), pos, state);
    }

    /**
     * Get the configured speed
     * @return The configured speed
     */
    public float getConfiguredSpeed() {
        return configuredSpeed;
    }

    /**
     * Set the configured speed
     * This will be saved and displayed in the UI
     * @param speed The speed to configure (clamped to [-1.0, 1.0])
     */
    public void setConfiguredSpeed(float speed) {
        // Clamps to [-1.0, 1.0]: 1.5 is stored as 1.0 and -3.0 as -1.0.
        this.configuredSpeed = Math.max(-1.0f, Math.min(1.0f, speed));
        // Marks the block entity dirty so the new value is written on the next save.
        setChanged();
    }

    /**
     * Check if manual mode is enabled
     * @return true if player controls throttle directly, false for auto mode
     */
    public boolean isManualMode() {
        return manualMode;
    }

    /**
     * Set manual mode
     * @param manualMode true for manual (direct player throttle), false for auto (speed regulator)
     */
    public void setManualMode(boolean manualMode) {
        this.manualMode = manualMode;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag) {
        super.saveAdditional(tag);
        // These key names must match the ones read in load.
        tag.putFloat("ConfiguredSpeed", configuredSpeed);
        tag.putBoolean("ManualMode", manualMode);
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        // Missing keys read as 0.0 and false, so a block saved without them loads at speed 0 in
        // auto mode. Loaded values are not clamped.
        configuredSpeed = tag.getFloat("ConfiguredSpeed");
        manualMode = tag.getBoolean("ManualMode");
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.railwaysuntold.cruise_control");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // -1 is the "no contraption" marker that CruiseControlMenu.isOnContraption checks for.
        return new CruiseControlMenu(
            containerId,
            playerInventory,
            this.worldPosition,
            configuredSpeed,
            -1, // No contraption
            manualMode
        );
    }

    /**
     * The write order must match the read order in CruiseControlMenu's buffer constructor:
     * position, speed, contraption id, manual, remote, stop-when-off.
     */
    @Override
    public void saveExtraData(FriendlyByteBuf buf) {
        // Write block position for menu creation
        buf.writeBlockPos(this.worldPosition);
        // Write initial data
        buf.writeFloat(configuredSpeed);
        buf.writeInt(-1); // No contraption
        buf.writeBoolean(manualMode);
        buf.writeBoolean(false); // Not from remote
        buf.writeBoolean(false); // No stop when off
    }
}
