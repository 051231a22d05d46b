package com.prilevik.railwaysuntold.blocks.gui;

import com.prilevik.railwaysuntold.blocks.network.CruiseControlRemoteStopTogglePacket;
import com.prilevik.railwaysuntold.blocks.network.CruiseControlSetSpeedPacket;
import com.prilevik.railwaysuntold.contraption.interaction.CruiseControlMovingInteraction;
import com.prilevik.railwaysuntold.network.ModNetworking;
import com.prilevik.railwaysuntold.safetyzone.client.gui.ScreenRenderingUtils;

import net.minecraft.class_1661;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_465;

/**
 * Cruise Control Screen
 * Client-side GUI for configuring cruise control speed and mode
 */
public class CruiseControlScreen extends class_465<CruiseControlMenu> {
    private static final int GUI_WIDTH = 200;
    private static final int GUI_HEIGHT_NORMAL = 115;
    private static final int GUI_HEIGHT_REMOTE = 140; // Extra space for stop when off button

    private class_342 speedInput;
    private class_4185 setSpeedButton;
    private class_4185 modeToggleButton;
    private class_4185 stopWhenOffButton;

    private boolean manualMode;
    private boolean stopWhenOffTrain;

    public CruiseControlScreen(CruiseControlMenu menu, class_1661 playerInventory, class_2561 title) {
        super(menu, playerInventory, title);
        this.field_2792 = GUI_WIDTH;
        this.field_2779 = menu.isOpenedFromRemote() ? GUI_HEIGHT_REMOTE : GUI_HEIGHT_NORMAL;
        this.field_25270 = this.field_2779 - 94; // Position inventory label appropriately
        // Read initial state from menu
        this.manualMode = menu.isManualMode();
        this.stopWhenOffTrain = menu.isStopWhenOffTrain();

        // If on a contraption, set client-side manual mode
        if (menu.isOnContraption()) {
            CruiseControlMovingInteraction.setClientManualMode(
                menu.getContraptionEntityId(), menu.getBlockPos(), this.manualMode);
        }
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        int x = (this.field_22789 - this.field_2792) / 2;
        int y = (this.field_22790 - this.field_2779) / 2;

        // Mode toggle button (Auto / Manual)
        int toggleWidth = 80;
        int toggleX = x + (this.field_2792 - toggleWidth) / 2;
        int toggleY = y + 22;

        this.modeToggleButton = class_4185.method_46430(
            getModeButtonLabel(),
            this::onModeTogglePressed
        )
            .method_46434(toggleX, toggleY, toggleWidth, 20)
            .method_46431();

        this.method_37063(this.modeToggleButton);

        // Speed input field
        this.speedInput = new class_342(
            this.field_22793,
            x + 50,
            y + 55,
            100,
            18,
            class_2561.method_43471("gui.railwaysuntold.cruise_control.speed_input")
        );
        this.speedInput.method_1880(4); // Max "-100" or "100"

        // Initialize with current configured speed (convert -1.0 to 1.0 range to -100 to 100)
        int currentPercent = Math.round(this.field_2797.getCurrentSpeed() * 100);
        this.speedInput.method_1852(String.valueOf(currentPercent));

        // Filter to only accept numeric input (negative numbers and digits)
        this.speedInput.method_1890(s -> {
            if (s.isEmpty() || s.equals("-")) {
                return true;
            }
            // Allow negative signs and digits only
            return s.matches("-?\\d{1,3}");
        });

        // Disable speed input in manual mode
        this.speedInput.method_1888(!manualMode);

        this.method_37063(this.speedInput);

        // Set Speed button
        int buttonWidth = 80;
        int buttonX = x + (this.field_2792 - buttonWidth) / 2;
        int buttonY = y + 80;

        this.setSpeedButton = class_4185.method_46430(
            class_2561.method_43471("gui.railwaysuntold.cruise_control.set_speed"),
            this::onSetSpeedPressed
        )
            .method_46434(buttonX, buttonY, buttonWidth, 20)
            .method_46431();

        this.setSpeedButton.field_22763 = !manualMode;
        this.method_37063(this.setSpeedButton);

        // "Stop when get off train" toggle - only when opened from remote
        if (this.field_2797.isOpenedFromRemote()) {
            int stopToggleWidth = 120;
            int stopToggleX = x + (this.field_2792 - stopToggleWidth) / 2;
            int stopToggleY = y + 105;

            this.stopWhenOffButton = class_4185.method_46430(
                getStopWhenOffLabel(),
                this::onStopWhenOffPressed
            )
                .method_46434(stopToggleX, stopToggleY, stopToggleWidth, 20)
                .method_46431();

            this.method_37063(this.stopWhenOffButton);
        }
    }

    @Override
    protected void method_2389(class_332 guiGraphics, float partialTick, int mouseX, int mouseY) {
        int x = (this.field_22789 - this.field_2792) / 2;
        int y = (this.field_22790 - this.field_2779) / 2;

        // Use shared background rendering helper (includes border)
        ScreenRenderingUtils.drawBackgroundWithBorder(guiGraphics, x, y, this.field_2792, this.field_2779);
    }

    @Override
    protected void method_2388(class_332 guiGraphics, int mouseX, int mouseY) {
        // Title centered at top
        int titleX = (this.field_2792 - this.field_22793.method_27525(this.field_22785)) / 2;
        guiGraphics.method_51439(
            this.field_22793,
            this.field_22785,
            titleX,
            6,
            0xFFFFFF,
            false
        );

        // Speed %: above the input field
        class_2561 speedLabel = class_2561.method_43471("gui.railwaysuntold.cruise_control.speed_label");
        int speedLabelColor = this.manualMode ? 0x555555 : 0xAAAAAA; // Dimmed in manual mode
        guiGraphics.method_51439(this.field_22793, speedLabel, 10, 59, speedLabelColor, false);

        // % symbol after input, in the same line
        guiGraphics.method_51433(this.field_22793, "%", 155, 59, speedLabelColor, false);
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.method_25420(guiGraphics);
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        this.method_2380(guiGraphics, mouseX, mouseY);
    }

    /**
     * Get the label for the mode toggle button
     */
    private class_2561 getModeButtonLabel() {
        return this.manualMode
            ? class_2561.method_43471("gui.railwaysuntold.cruise_control.mode_manual")
            : class_2561.method_43471("gui.railwaysuntold.cruise_control.mode_auto");
    }

    /**
     * Called when the mode toggle button is pressed
     */
    private void onModeTogglePressed(class_4185 button) {
        this.manualMode = !this.manualMode;

        // Update button label
        this.modeToggleButton.method_25355(getModeButtonLabel());

        // Enable/disable speed controls based on mode
        this.speedInput.method_1888(!this.manualMode);
        this.setSpeedButton.field_22763 = !this.manualMode;

        // Update client-side manual mode for contraption
        if (this.field_2797.isOnContraption()) {
            CruiseControlMovingInteraction.setClientManualMode(
                this.field_2797.getContraptionEntityId(), this.field_2797.getBlockPos(), this.manualMode);
        }

        // Send mode update to server immediately
        sendPacket();
    }

    /**
     * Called when the Set Speed button is pressed
     */
    private void onSetSpeedPressed(class_4185 button) {
        sendPacket();
        this.method_25419();
    }

    /**
     * Get the label for the "Stop when get off train" toggle button
     */
    private class_2561 getStopWhenOffLabel() {
        return this.stopWhenOffTrain
            ? class_2561.method_43471("gui.railwaysuntold.cruise_control.stop_when_off_on")
            : class_2561.method_43471("gui.railwaysuntold.cruise_control.stop_when_off_off");
    }

    /**
     * Called when the "Stop when get off train" button is pressed
     */
    private void onStopWhenOffPressed(class_4185 button) {
        this.stopWhenOffTrain = !this.stopWhenOffTrain;

        // Update button label
        this.stopWhenOffButton.method_25355(getStopWhenOffLabel());

        // Send toggle to server immediately
        CruiseControlRemoteStopTogglePacket packet =
            new CruiseControlRemoteStopTogglePacket(this.stopWhenOffTrain);
        ModNetworking.sendCruiseControlRemoteStopToggleToServer(packet);
    }

    private void sendPacket() {
        String text = this.speedInput.method_1882().trim();

        // Default to 0 if empty
        if (text.isEmpty()) {
            text = "0";
        }

        try {
            // Parse as integer percentage directly
            int percent = Integer.parseInt(text);

            // Clamp to valid range (-100 to 100)
            percent = Math.max(-100, Math.min(100, percent));

            // Convert percentage to -1.0 to 1.0 range
            float throttle = percent / 100.0f;

            CruiseControlSetSpeedPacket packet = new CruiseControlSetSpeedPacket(
                this.field_2797.getBlockPos(),
                throttle,
                this.field_2797.getContraptionEntityId(),
                this.manualMode
            );

            ModNetworking.sendCruiseControlSetSpeedToServer(packet);
        } catch (NumberFormatException e) {
            // Invalid input, do nothing
        }
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Allow Enter to send packet and close
        if (keyCode == 257 || keyCode == 335) { // Enter or Numpad Enter
            sendPacket();
            this.method_25419();
            return true;
        }

        // If speed input is focused, let it handle all keys
        if (this.speedInput.method_25370()) {
            return this.speedInput.method_25404(keyCode, scanCode, modifiers);
        }

        // Otherwise let parent handle (ESC to close, etc.)
        return super.method_25404(keyCode, scanCode, modifiers);
    }
}
