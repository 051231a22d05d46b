package com.prilevik.railwaysuntold.blocks.gui;

import com.prilevik.railwaysuntold.blocks.network.CruiseControlRemoteStopTogglePacket;
import com.prilevik.railwaysuntold.blocks.network.CruiseControlSetSpeedPacket;
import com.prilevik.railwaysuntold.contraption.interaction.CruiseControlMovingInteraction;
import com.prilevik.railwaysuntold.network.ModNetworking;
import com.prilevik.railwaysuntold.safetyzone.client.gui.ScreenRenderingUtils;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.lwjgl.glfw.GLFW;

/**
 * Cruise Control Screen
 * Client-side GUI for configuring cruise control speed and mode
 */
public class CruiseControlScreen extends AbstractContainerScreen<CruiseControlMenu> {
    private static final int GUI_WIDTH = 200;
    private static final int GUI_HEIGHT_NORMAL = 115;
    private static final int GUI_HEIGHT_REMOTE = 140; // Extra space for stop when off button

    private EditBox speedInput;
    private Button setSpeedButton;
    private Button modeToggleButton;
    private Button stopWhenOffButton;

    private boolean manualMode;
    private boolean stopWhenOffTrain;

    public CruiseControlScreen(CruiseControlMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = GUI_WIDTH;
        // The remote layout adds a row at y+105 that ends at y+125, inside the 140 height. The
        // normal layout ends at y+100, inside 115.
        this.imageHeight = menu.isOpenedFromRemote() ? GUI_HEIGHT_REMOTE : GUI_HEIGHT_NORMAL;
        this.inventoryLabelY = this.imageHeight - 94; // Position inventory label appropriately
        // Read initial state from menu
        this.manualMode = menu.isManualMode();
        this.stopWhenOffTrain = menu.isStopWhenOffTrain();

        // If on a contraption, set client-side manual mode
        if (menu.isOnContraption()) {
            // The contraption's client-side mode is set to the menu's value at open, before any
            // toggle.
            CruiseControlMovingInteraction.setClientManualMode(
                menu.getContraptionEntityId(), menu.getBlockPos(), this.manualMode);
        }
    }

    @Override
    protected void init() {
        super.init();

        // Centres the panel. For example, a screen 400 wide gives x = (400 - 200) / 2 = 100.
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;

        // Mode toggle button (Auto / Manual)
        int toggleWidth = 80;
        int toggleX = x + (this.imageWidth - toggleWidth) / 2;
        int toggleY = y + 22;

        this.modeToggleButton = Button.builder(
            getModeButtonLabel(),
            this::onModeTogglePressed
        )
            .bounds(toggleX, toggleY, toggleWidth, 20)
            .build();

        this.addRenderableWidget(this.modeToggleButton);

        // Speed input field
        this.speedInput = new EditBox(
            this.font,
            x + 50,
            y + 55,
            100,
            18,
            Component.translatable("gui.railwaysuntold.cruise_control.speed_input")
        );
        // Four characters fits "-100".
        this.speedInput.setMaxLength(4); // Max "-100" or "100"

        // Initialize with current configured speed (convert -1.0 to 1.0 range to -100 to 100)
        int currentPercent = Math.round(this.menu.getCurrentSpeed() * 100);
        this.speedInput.setValue(String.valueOf(currentPercent));

        // Filter to only accept numeric input (negative numbers and digits)
        this.speedInput.setFilter(s -> {
            // An empty box or a lone "-" is accepted so the user can clear the box or start a
            // negative number. The regex allows up to three digits, so "999" passes here and is
            // clamped only when sent.
            if (s.isEmpty() || s.equals("-")) {
                return true;
            }
            // Allow negative signs and digits only
            return s.matches("-?\\d{1,3}");
        });

        // Disable speed input in manual mode
        this.speedInput.setEditable(!manualMode);

        this.addRenderableWidget(this.speedInput);

        // Set Speed button
        int buttonWidth = 80;
        int buttonX = x + (this.imageWidth - buttonWidth) / 2;
        int buttonY = y + 80;

        this.setSpeedButton = Button.builder(
            Component.translatable("gui.railwaysuntold.cruise_control.set_speed"),
            this::onSetSpeedPressed
        )
            .bounds(buttonX, buttonY, buttonWidth, 20)
            .build();

        // In manual mode only the Set Speed button is disabled. Enter still submits, see
        // keyPressed.
        this.setSpeedButton.active = !manualMode;
        this.addRenderableWidget(this.setSpeedButton);

        // "Stop when get off train" toggle - only when opened from remote
        if (this.menu.isOpenedFromRemote()) {
            int stopToggleWidth = 120;
            int stopToggleX = x + (this.imageWidth - stopToggleWidth) / 2;
            int stopToggleY = y + 105;

            this.stopWhenOffButton = Button.builder(
                getStopWhenOffLabel(),
                this::onStopWhenOffPressed
            )
                .bounds(stopToggleX, stopToggleY, stopToggleWidth, 20)
                .build();

            this.addRenderableWidget(this.stopWhenOffButton);
        }
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;

        // Use shared background rendering helper (includes border)
        ScreenRenderingUtils.drawBackgroundWithBorder(guiGraphics, x, y, this.imageWidth, this.imageHeight);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Title centered at top
        int titleX = (this.imageWidth - this.font.width(this.title)) / 2;
        guiGraphics.drawString(
            this.font,
            this.title,
            titleX,
            6,
            0xFFFFFF,
            false
        );

        // Speed %: above the input field
        Component speedLabel = Component.translatable("gui.railwaysuntold.cruise_control.speed_label");
        // The label and "%" are dimmed together in manual mode.
        int speedLabelColor = this.manualMode ? 0x555555 : 0xAAAAAA; // Dimmed in manual mode
        guiGraphics.drawString(this.font, speedLabel, 10, 59, speedLabelColor, false);

        // % symbol after input, in the same line
        guiGraphics.drawString(this.font, "%", 155, 59, speedLabelColor, false);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(guiGraphics);
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    /**
     * Get the label for the mode toggle button
     */
    private Component getModeButtonLabel() {
        return this.manualMode
            ? Component.translatable("gui.railwaysuntold.cruise_control.mode_manual")
            : Component.translatable("gui.railwaysuntold.cruise_control.mode_auto");
    }

    /**
     * Called when the mode toggle button is pressed
     */
    private void onModeTogglePressed(Button button) {
        // A toggle also sends whatever speed is currently typed, because sendSetSpeedPacket reads
        // the box.
        this.manualMode = !this.manualMode;

        // Update button label
        this.modeToggleButton.setMessage(getModeButtonLabel());

        // Enable/disable speed controls based on mode
        this.speedInput.setEditable(!this.manualMode);
        this.setSpeedButton.active = !this.manualMode;

        // Update client-side manual mode for contraption
        if (this.menu.isOnContraption()) {
            CruiseControlMovingInteraction.setClientManualMode(
                this.menu.getContraptionEntityId(), this.menu.getBlockPos(), this.manualMode);
        }

        // Send mode update to server immediately
        sendSetSpeedPacket();
    }

    /**
     * Called when the Set Speed button is pressed
     */
    private void onSetSpeedPressed(Button button) {
        // The packet is sent before the screen closes.
        sendSetSpeedPacket();
        this.onClose();
    }

    /**
     * Get the label for the "Stop when get off train" toggle button
     */
    private Component getStopWhenOffLabel() {
        return this.stopWhenOffTrain
            ? Component.translatable("gui.railwaysuntold.cruise_control.stop_when_off_on")
            : Component.translatable("gui.railwaysuntold.cruise_control.stop_when_off_off");
    }

    /**
     * Called when the "Stop when get off train" button is pressed
     */
    private void onStopWhenOffPressed(Button button) {
        this.stopWhenOffTrain = !this.stopWhenOffTrain;

        // Update button label
        this.stopWhenOffButton.setMessage(getStopWhenOffLabel());

        // Send toggle to server immediately
        CruiseControlRemoteStopTogglePacket packet =
            new CruiseControlRemoteStopTogglePacket(this.stopWhenOffTrain);
        // This packet carries only the stop-when-off flag, separate from speed and mode.
        ModNetworking.sendCruiseControlRemoteStopToggleToServer(packet);
    }

    private void sendSetSpeedPacket() {
        String text = this.speedInput.getValue().trim();

        // Default to 0 if empty
        if (text.isEmpty() || text.equals("-")) {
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
                this.menu.getBlockPos(),
                throttle,
                this.menu.getContraptionEntityId(),
                this.manualMode
            );

            // If parsing fails, no packet is sent at all, so a mode toggle in the same call is not
            // sent either.
            ModNetworking.sendCruiseControlSetSpeedToServer(packet);
        } catch (NumberFormatException e) {
            // Invalid input, do nothing
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Allow Enter to send packet and close
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            sendSetSpeedPacket();
            this.onClose();
            return true;
        }

        // If speed input is focused, let it handle all keys but Escape and Tab
        if (this.speedInput.isFocused() && keyCode != GLFW.GLFW_KEY_ESCAPE && keyCode != GLFW.GLFW_KEY_TAB) {
            // While the box is focused, other keys, such as the inventory key, go to the box and
            // do not close the screen. Escape and Tab fall through to the parent.
            return this.speedInput.keyPressed(keyCode, scanCode, modifiers);
        }

        // Otherwise let parent handle (ESC to close, etc.)
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
