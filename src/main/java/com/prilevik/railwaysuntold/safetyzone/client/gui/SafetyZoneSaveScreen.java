package com.prilevik.railwaysuntold.safetyzone.client.gui;

import com.prilevik.railwaysuntold.network.ModNetworking;
import com.prilevik.railwaysuntold.safetyzone.network.SaveSafetyZonePacket;

import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class SafetyZoneSaveScreen extends class_437 {

    private static final int GUI_WIDTH = 200;
    private static final int GUI_HEIGHT = 100;
    private static final int MAX_ZONE_NAME_LENGTH = 50;

    // GLFW key codes
    private static final int KEY_ENTER = 257;
    private static final int KEY_NUMPAD_ENTER = 335;
    private static final int KEY_ESCAPE = 256;

    private final class_2338 corner1;
    private final class_2338 corner2;
    private final Runnable onComplete;

    private class_342 nameField;
    private class_4185 saveButton;
    private class_4185 cancelButton;

    public SafetyZoneSaveScreen(class_2338 corner1, class_2338 corner2, Runnable onComplete) {
        super(class_2561.method_43471("gui.railwaysuntold.safety_zone.save_title"));
        this.corner1 = corner1;
        this.corner2 = corner2;
        this.onComplete = onComplete;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        int guiLeft = centerX - GUI_WIDTH / 2;
        int guiTop = centerY - GUI_HEIGHT / 2;

        // Name input field
        this.nameField = new class_342(
                this.field_22793,
                guiLeft + 10,
                guiTop + 35,
                GUI_WIDTH - 20,
                20,
                class_2561.method_43471("gui.railwaysuntold.safety_zone.name_label")
        );
        this.nameField.method_1880(MAX_ZONE_NAME_LENGTH);
        this.nameField.method_1852("");
        this.nameField.method_25365(true);
        this.method_37063(this.nameField);

        // Save button
        int buttonWidth = 60;
        int buttonSpacing = 20;
        int buttonsY = guiTop + GUI_HEIGHT - 35;

        this.saveButton = class_4185.method_46430(
                class_2561.method_43471("gui.railwaysuntold.safety_zone.save"),
                this::onSave
        ).method_46434(centerX - buttonWidth - buttonSpacing / 2, buttonsY, buttonWidth, 20).method_46431();
        this.method_37063(this.saveButton);

        // Cancel button
        this.cancelButton = class_4185.method_46430(
                class_2561.method_43471("gui.railwaysuntold.safety_zone.cancel"),
                this::onCancel
        ).method_46434(centerX + buttonSpacing / 2, buttonsY, buttonWidth, 20).method_46431();
        this.method_37063(this.cancelButton);

        // Set initial focus to text field
        this.method_48265(this.nameField);
    }

    public void method_25420(class_332 guiGraphics) {
        ScreenRenderingUtils.drawDarkOverlay(guiGraphics, this.field_22789, this.field_22790);
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.method_25420(guiGraphics);

        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        int guiLeft = centerX - GUI_WIDTH / 2;
        int guiTop = centerY - GUI_HEIGHT / 2;

        // Draw panel background with border and title
        ScreenRenderingUtils.drawPanel(guiGraphics, this.field_22793, this.field_22785, guiLeft, guiTop, GUI_WIDTH, GUI_HEIGHT, centerX);

        // Draw label above text field
        class_2561 label = class_2561.method_43471("gui.railwaysuntold.safety_zone.name_label");
        guiGraphics.method_51439(this.field_22793, label, guiLeft + 10, guiTop + 24, 0xAAAAAA, false);

        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void onSave(class_4185 button) {
        String name = this.nameField.method_1882().trim();
        if (name.isEmpty()) {
            name = "Zone"; // Default name if empty
        }

        // Send packet to server
        ModNetworking.sendSaveSafetyZoneToServer(new SaveSafetyZonePacket(name, corner1, corner2));

        // Call completion callback and close
        this.onComplete.run();
        this.method_25419();
    }

    private void onCancel(class_4185 button) {
        this.onComplete.run();
        this.method_25419();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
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
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    public boolean method_25421() {
        return false;
    }
}
