/*
 * Dialog that asks for a name for the zone spanned by two given corner positions, then sends the
 * name and both corners to the server in a save packet. init builds the name field, capped at 50
 * characters, plus Save and Cancel buttons, and Enter and Escape are routed to the same save and
 * cancel handlers. Both paths run the onComplete callback and then close the screen, so the caller
 * learns the dialog ended whichever of them was taken.
 */
package com.prilevik.railwaysuntold.safetyzone.client.gui;

import com.prilevik.railwaysuntold.network.ModNetworking;
import com.prilevik.railwaysuntold.safetyzone.network.SaveSafetyZonePacket;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

public class SafetyZoneSaveScreen extends Screen {

    private static final int GUI_WIDTH = 200;
    private static final int GUI_HEIGHT = 100;
    private static final int MAX_ZONE_NAME_LENGTH = 50;

    // GLFW key codes
    private static final int KEY_ENTER = GLFW.GLFW_KEY_ENTER;
    private static final int KEY_NUMPAD_ENTER = GLFW.GLFW_KEY_KP_ENTER;
    private static final int KEY_ESCAPE = GLFW.GLFW_KEY_ESCAPE;

    private final BlockPos corner1;
    private final BlockPos corner2;
    /**
     * Run by both save and cancel, just before the screen closes.
     */
    private final Runnable onComplete;

    private EditBox nameField;
    private Button saveButton;
    private Button cancelButton;

    public SafetyZoneSaveScreen(BlockPos corner1, BlockPos corner2, Runnable onComplete) {
        super(Component.translatable("gui.railwaysuntold.safety_zone.save_title"));
        this.corner1 = corner1;
        this.corner2 = corner2;
        this.onComplete = onComplete;
    }

    @Override
    protected void init() {
        super.init();

        int centerX = this.width / 2;
        int centerY = this.height / 2;
        int guiLeft = centerX - GUI_WIDTH / 2;
        int guiTop = centerY - GUI_HEIGHT / 2;

        // Name input field
        this.nameField = new EditBox(
                this.font,
                guiLeft + 10,
                guiTop + 35,
                GUI_WIDTH - 20,
                20,
                Component.translatable("gui.railwaysuntold.safety_zone.name_label")
        );
        // Caps typed input at 50 characters, so the name sent is never longer than that after
        // trimming.
        this.nameField.setMaxLength(MAX_ZONE_NAME_LENGTH);
        this.nameField.setValue("");
        // Focused from the start so the player can type without clicking the field first.
        this.nameField.setFocused(true);
        this.addRenderableWidget(this.nameField);

        // Save button
        int buttonWidth = 60;
        int buttonSpacing = 20;
        int buttonsY = guiTop + GUI_HEIGHT - 35;

        // The two 60-wide buttons straddle the centre with a 20-pixel gap: Save spans centerX-70
        // to centerX-10 and Cancel centerX+10 to centerX+70.
        this.saveButton = Button.builder(
                Component.translatable("gui.railwaysuntold.safety_zone.save"),
                this::onSave
        ).bounds(centerX - buttonWidth - buttonSpacing / 2, buttonsY, buttonWidth, 20).build();
        this.addRenderableWidget(this.saveButton);

        // Cancel button
        this.cancelButton = Button.builder(
                Component.translatable("gui.railwaysuntold.safety_zone.cancel"),
                this::onCancel
        ).bounds(centerX + buttonSpacing / 2, buttonsY, buttonWidth, 20).build();
        this.addRenderableWidget(this.cancelButton);

        // Set initial focus to text field
        this.setInitialFocus(this.nameField);
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics) {
        ScreenRenderingUtils.drawDarkOverlay(guiGraphics, this.width, this.height);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(guiGraphics);

        int centerX = this.width / 2;
        int centerY = this.height / 2;
        int guiLeft = centerX - GUI_WIDTH / 2;
        int guiTop = centerY - GUI_HEIGHT / 2;

        // Draw panel background with border and title
        ScreenRenderingUtils.drawPanel(guiGraphics, this.font, this.title, guiLeft, guiTop, GUI_WIDTH, GUI_HEIGHT, centerX);

        // Draw label above text field
        Component label = Component.translatable("gui.railwaysuntold.safety_zone.name_label");
        // The label sits 11 pixels above the field at guiTop + 35, and is drawn before
        // super.render so the widgets paint over the panel.
        guiGraphics.drawString(this.font, label, guiLeft + 10, guiTop + 24, 0xAAAAAA, false);

        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void onSave(Button button) {
        // Surrounding spaces are trimmed, so a blank or all-space name falls back to Zone.
        String name = this.nameField.getValue().trim();
        if (name.isEmpty()) {
            name = "Zone"; // Default name if empty
        }

        // Send packet to server
        ModNetworking.sendSaveSafetyZoneToServer(new SaveSafetyZonePacket(name, corner1, corner2));

        // Call completion callback and close
        this.onComplete.run();
        this.onClose();
    }

    private void onCancel(Button button) {
        this.onComplete.run();
        this.onClose();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter key to save
        if (keyCode == KEY_ENTER || keyCode == KEY_NUMPAD_ENTER) {
            this.onSave(null);
            return true;
        }
        // ESC to cancel
        if (keyCode == KEY_ESCAPE) {
            this.onCancel(null);
            return true;
        }
        // Other keys, such as Backspace or arrows for the focused name field, go to the base
        // screen.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the dialog is open.
        return false;
    }
}
