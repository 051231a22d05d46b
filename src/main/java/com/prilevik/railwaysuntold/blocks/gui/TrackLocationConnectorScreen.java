package com.prilevik.railwaysuntold.blocks.gui;

import com.prilevik.railwaysuntold.blocks.data.TargetLocationData;
import com.prilevik.railwaysuntold.blocks.network.LocationConnectorPacket;
import com.prilevik.railwaysuntold.network.ModNetworking;
import com.prilevik.railwaysuntold.safetyzone.client.gui.ScreenRenderingUtils;

import net.minecraft.class_1661;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_465;

public class TrackLocationConnectorScreen extends class_465<TrackLocationConnectorMenu> {
    private static final int GUI_WIDTH = 220;
    private static final int GUI_HEIGHT = 80;

    private class_4185 goButton;
    private class_2338 targetPos;

    public TrackLocationConnectorScreen(TrackLocationConnectorMenu menu, class_1661 playerInventory, class_2561 title) {
        super(menu, playerInventory, title);
        this.field_2792 = GUI_WIDTH;
        this.field_2779 = GUI_HEIGHT;
        this.field_25270 = this.field_2779 - 94;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // Read target from client-side storage
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            targetPos = TargetLocationData.getTarget(mc.field_1724.method_5667());
        }

        int x = (this.field_22789 - this.field_2792) / 2;
        int y = (this.field_22790 - this.field_2779) / 2;

        int buttonWidth = 60;
        int buttonHeight = 20;
        int buttonX = x + (this.field_2792 - buttonWidth) / 2;
        int buttonY = y + 50;

        this.goButton = class_4185.method_46430(
            class_2561.method_43471("gui.railwaysuntold.location_connector.go"),
            this::onGoPressed
        )
            .method_46434(buttonX, buttonY, buttonWidth, buttonHeight)
            .method_46431();

        this.goButton.field_22763 = targetPos != null;
        this.method_37063(this.goButton);
    }

    @Override
    protected void method_2389(class_332 guiGraphics, float partialTick, int mouseX, int mouseY) {
        int x = (this.field_22789 - this.field_2792) / 2;
        int y = (this.field_22790 - this.field_2779) / 2;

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

        // Target coordinates or "no target"
        class_2561 coordText;
        int coordColor;
        if (targetPos != null) {
            coordText = class_2561.method_43469("gui.railwaysuntold.location_connector.target",
                targetPos.method_10263(), targetPos.method_10264(), targetPos.method_10260());
            coordColor = 0x55FF55; // Green when target is set
        } else {
            coordText = class_2561.method_43471("gui.railwaysuntold.location_connector.no_target");
            coordColor = 0xFF5555; // Red when no target
        }
        int coordX = (this.field_2792 - this.field_22793.method_27525(coordText)) / 2;
        guiGraphics.method_51439(this.field_22793, coordText, coordX, 25, coordColor, false);
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.method_25420(guiGraphics);
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
        this.method_2380(guiGraphics, mouseX, mouseY);
    }

    private void onGoPressed(class_4185 button) {
        if (targetPos == null) return;

        class_2338 blockPos = this.field_2797.getBlockPos();
        ModNetworking.sendLocationConnectorToServer(new LocationConnectorPacket(blockPos));
        this.method_25419();
    }
}
