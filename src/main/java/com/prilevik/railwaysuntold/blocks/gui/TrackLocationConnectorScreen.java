/*
 * Client screen that shows the current player's stored target position and a Go button. init reads
 * the target from TargetLocationData once and caches it in targetPos. Both the coordinate label
 * and the button's enabled state depend on that cached value, so a target set while the screen is
 * open shows only after init runs again. Pressing Go sends this connector block's own position to
 * the server, not the target, and then closes the screen.
 */
package com.prilevik.railwaysuntold.blocks.gui;

import com.prilevik.railwaysuntold.blocks.data.TargetLocationData;
import com.prilevik.railwaysuntold.blocks.network.LocationConnectorPacket;
import com.prilevik.railwaysuntold.network.ModNetworking;
import com.prilevik.railwaysuntold.safetyzone.client.gui.ScreenRenderingUtils;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public class TrackLocationConnectorScreen extends AbstractContainerScreen<TrackLocationConnectorMenu> {
    private static final int GUI_WIDTH = 220;
    private static final int GUI_HEIGHT = 80;

    private Button goButton;
    private BlockPos targetPos;

    public TrackLocationConnectorScreen(TrackLocationConnectorMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = GUI_WIDTH;
        this.imageHeight = GUI_HEIGHT;
        // With a height of 80 this gives -14. The overridden renderLabels below never draws the
        // inventory label.
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    protected void init() {
        super.init();

        // Read target from client-side storage
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            // When mc.player is null, targetPos keeps its previous value, which is null on the
            // first init, so Go stays disabled.
            targetPos = TargetLocationData.getTarget(mc.player.getUUID());
        }

        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;

        int buttonWidth = 60;
        int buttonHeight = 20;
        // With a panel width of 220 and a button width of 60, this gives (220 - 60) / 2 = 80, so
        // the button is centred horizontally.
        int buttonX = x + (this.imageWidth - buttonWidth) / 2;
        int buttonY = y + 50;

        this.goButton = Button.builder(
            Component.translatable("gui.railwaysuntold.location_connector.go"),
            this::onGoPressed
        )
            .bounds(buttonX, buttonY, buttonWidth, buttonHeight)
            .build();

        // Without a target the button cannot be pressed, and onGoPressed repeats the null check as
        // a guard.
        this.goButton.active = targetPos != null;
        this.addRenderableWidget(this.goButton);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;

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

        // Target coordinates or "no target"
        Component coordText;
        int coordColor;
        // Coordinates come from the value cached in init, not a fresh lookup on each frame.
        if (targetPos != null) {
            coordText = Component.translatable("gui.railwaysuntold.location_connector.target",
                targetPos.getX(), targetPos.getY(), targetPos.getZ());
            coordColor = 0x55FF55; // Green when target is set
        } else {
            coordText = Component.translatable("gui.railwaysuntold.location_connector.no_target");
            coordColor = 0xFF5555; // Red when no target
        }
        // Label positions are relative to the panel, so this centres the text inside the 220-pixel
        // width.
        int coordX = (this.imageWidth - this.font.width(coordText)) / 2;
        guiGraphics.drawString(this.font, coordText, coordX, 25, coordColor, false);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(guiGraphics);
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    private void onGoPressed(Button button) {
        // Nothing is sent and the screen stays open when no target was cached.
        if (targetPos == null) return;

        BlockPos blockPos = this.menu.getBlockPos();
        // Only the connector's position goes into the packet. The target position itself is never
        // sent from this screen.
        ModNetworking.sendLocationConnectorToServer(new LocationConnectorPacket(blockPos));
        this.onClose();
    }
}
