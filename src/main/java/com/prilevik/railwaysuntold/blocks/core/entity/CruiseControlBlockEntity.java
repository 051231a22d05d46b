package com.prilevik.railwaysuntold.blocks.core.entity;

import com.prilevik.railwaysuntold.blocks.gui.CruiseControlMenu;
import com.prilevik.railwaysuntold.registry.ModBlockEntities;

import dev.architectury.registry.menu.ExtendedMenuProvider;

import javax.annotation.Nullable;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;

/**
 * Cruise Control Block Entity
 * Stores the configured speed and manual mode state for the block
 * Also implements ExtendedMenuProvider for GUI support
 */
public class CruiseControlBlockEntity extends class_2586 implements ExtendedMenuProvider {
    // Configured speed (displayed in UI)
    private float configuredSpeed = 0.0f;

    // Manual mode: when true, the player controls the throttle directly
    private boolean manualMode = false;

    public CruiseControlBlockEntity(class_2338 pos, class_2680 state) {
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
        this.configuredSpeed = Math.max(-1.0f, Math.min(1.0f, speed));
        method_5431();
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
        method_5431();
    }

    @Override
    protected void method_11007(class_2487 tag) {
        super.method_11007(tag);
        tag.method_10548("ConfiguredSpeed", configuredSpeed);
        tag.method_10556("ManualMode", manualMode);
    }

    @Override
    public void method_11014(class_2487 tag) {
        super.method_11014(tag);
        configuredSpeed = tag.method_10583("ConfiguredSpeed");
        manualMode = tag.method_10577("ManualMode");
    }

    @Override
    public class_2561 method_5476() {
        return class_2561.method_43471("block.railwaysuntold.cruise_control");
    }

    @Nullable
    @Override
    public class_1703 createMenu(int containerId, class_1661 playerInventory, class_1657 player) {
        return new CruiseControlMenu(
            containerId,
            playerInventory,
            this.field_11867,
            configuredSpeed,
            -1, // No contraption
            manualMode
        );
    }

    @Override
    public void saveExtraData(class_2540 buf) {
        // Write block position for menu creation
        buf.method_10807(this.field_11867);
        // Write initial data
        buf.writeFloat(configuredSpeed);
        buf.writeInt(-1); // No contraption
        buf.writeBoolean(manualMode);
        buf.writeBoolean(false); // Not from remote
        buf.writeBoolean(false); // No stop when off
    }
}
