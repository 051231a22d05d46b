/*
 * Lists the client's cached safety zones in a centred panel, six rows at a time, with a visibility
 * toggle and a remove button on each row and a close button below. refreshZones pulls the list and
 * version from SafetyZoneClientCache, clamps the scroll offset and rebuilds the buttons for the
 * rows now shown, while render draws the rows from the same list and offset, so both must share
 * the same layout numbers. Button clicks only send packets; the list itself changes when tick sees
 * a new cache version and rebuilds. Scrolling moves the offset one row and rebuilds too.
 */
package com.prilevik.railwaysuntold.safetyzone.client.gui;

import com.prilevik.railwaysuntold.network.ModNetworking;
import com.prilevik.railwaysuntold.safetyzone.client.SafetyZoneClientCache;
import com.prilevik.railwaysuntold.safetyzone.network.RemoveSafetyZonePacket;
import com.prilevik.railwaysuntold.safetyzone.network.ToggleZoneVisibilityPacket;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

public class SafetyZoneManagementScreen extends Screen {

    /**
     * Panel size in pixels; render and refreshZones each centre the panel from these, so row
     * backgrounds and their buttons line up only while both use the same values.
     */
    private static final int GUI_WIDTH = 280;
    private static final int GUI_HEIGHT = 200;
    /**
     * Rows are 24 pixels apart, while buttons are 20 high and the drawn row background 22, which
     * leaves a gap between rows.
     */
    private static final int ENTRY_HEIGHT = 24;
    private static final int MAX_VISIBLE_ENTRIES = 6;
    /**
     * Longer names are cut to 22 characters plus three dots, so a 30-character name shows as 25
     * characters.
     */
    private static final int MAX_ZONE_NAME_DISPLAY_LENGTH = 25;

    private int scrollOffset = 0;
    /**
     * Cache version seen at the last rebuild; -1 only until init runs its first refresh.
     */
    private int lastCacheVersion = -1;
    /**
     * Null until init runs; render and mouseScrolled read it without a null check, so they rely on
     * init having run.
     */
    private List<SafetyZoneClientCache.CachedZone> zones;

    public SafetyZoneManagementScreen() {
        super(Component.translatable("gui.railwaysuntold.safety_zone.management_title"));
    }

    @Override
    protected void init() {
        super.init();
        refreshZones();
    }

    private void refreshZones() {
        this.zones = SafetyZoneClientCache.getZones();
        this.lastCacheVersion = SafetyZoneClientCache.getVersion();
        // Pulls the offset back when the list shrinks: with 8 zones the maximum is 2, and if the
        // cache drops to 5 zones the maximum becomes 0, so an offset of 2 becomes 0 and
        // visibleCount below cannot go negative.
        int maxScrollOffset = Math.max(0, zones.size() - MAX_VISIBLE_ENTRIES);
        this.scrollOffset = Math.min(scrollOffset, maxScrollOffset);

        // Removes every widget, the close button included, which is why it is added again below;
        // each row's buttons capture that row's zone, so they must be rebuilt whenever the shown
        // rows change.
        this.clearWidgets();

        int centerX = this.width / 2;
        int guiLeft = centerX - GUI_WIDTH / 2;
        int guiTop = (this.height - GUI_HEIGHT) / 2;
        int listTop = guiTop + 30;

        int visibleCount = Math.min(MAX_VISIBLE_ENTRIES, zones.size() - scrollOffset);

        for (int i = 0; i < visibleCount; i++) {
            int index = scrollOffset + i;
            if (index >= zones.size()) break;

            SafetyZoneClientCache.CachedZone zone = zones.get(index);
            int entryY = listTop + i * ENTRY_HEIGHT;

            // Eye toggle button
            String eyeText = zone.visible() ? "◉" : "○";
            // The toggle sits 220 pixels and the remove button 245 pixels from the panel's left
            // edge, both 20 wide, at the right end of the row.
            Button toggleBtn = Button.builder(
                    Component.literal(eyeText),
                    btn -> toggleVisibility(zone.zoneId())
            ).bounds(guiLeft + GUI_WIDTH - 60, entryY, 20, 20).build();
            this.addRenderableWidget(toggleBtn);

            // Remove button
            Button deleteBtn = Button.builder(
                    Component.literal("✖"),
                    btn -> removeZone(zone.zoneId())
            ).bounds(guiLeft + GUI_WIDTH - 35, entryY, 20, 20).build();
            this.addRenderableWidget(deleteBtn);
        }

        // Close button at bottom
        Button closeBtn = Button.builder(
                Component.literal("Close"),
                btn -> this.onClose()
        ).bounds(centerX - 30, guiTop + GUI_HEIGHT - 30, 60, 20).build();
        this.addRenderableWidget(closeBtn);
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics) {
        ScreenRenderingUtils.drawDarkOverlay(guiGraphics, this.width, this.height);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(guiGraphics);

        int centerX = this.width / 2;
        int guiLeft = centerX - GUI_WIDTH / 2;
        int guiTop = (this.height - GUI_HEIGHT) / 2;

        // Draw panel background with border and title
        ScreenRenderingUtils.drawPanel(guiGraphics, this.font, this.title, guiLeft, guiTop, GUI_WIDTH, GUI_HEIGHT, centerX);

        // Draw zone entries
        int listTop = guiTop + 30;

        // An empty list shows a grey message instead of rows, and no scroll arrows are drawn.
        if (zones.isEmpty()) {
            // Empty state message
            Component noZones = Component.translatable("gui.railwaysuntold.safety_zone.no_zones");
            int textWidth = this.font.width(noZones);
            guiGraphics.drawString(this.font, noZones, centerX - textWidth / 2, listTop + 20, 0x888888, false);
        } else {
            // Draw zone list
            int visibleCount = Math.min(MAX_VISIBLE_ENTRIES, zones.size() - scrollOffset);

            for (int i = 0; i < visibleCount; i++) {
                int index = scrollOffset + i;
                if (index >= zones.size()) break;

                SafetyZoneClientCache.CachedZone zone = zones.get(index);
                int entryY = listTop + i * ENTRY_HEIGHT;

                // Draw alternating row background
                int bgColor = (i % 2 == 0) ? 0x40202020 : 0x40303030;
                // The background spans the panel less 5 pixels on each side; it is drawn before
                // super.render, so the row's buttons appear on top of it.
                guiGraphics.fill(guiLeft + 5, entryY, guiLeft + GUI_WIDTH - 5, entryY + ENTRY_HEIGHT - 2, bgColor);

                // Draw zone name (truncate if too long)
                String displayName = zone.name();
                if (displayName.length() > MAX_ZONE_NAME_DISPLAY_LENGTH) {
                    displayName = displayName.substring(0, MAX_ZONE_NAME_DISPLAY_LENGTH - 3) + "...";
                }
                int textColor = zone.visible() ? 0xFFFF00 : 0x888888; // Yellow if visible
                guiGraphics.drawString(this.font, displayName, guiLeft + 10, entryY + 6, textColor, false);
            }

            // Draw scroll indicators if needed
            if (scrollOffset > 0) {
                guiGraphics.drawString(this.font, "▲", guiLeft + GUI_WIDTH - 15, guiTop + 22, 0xFFFFFF, false);
            }
            // The down arrow shows while rows remain below: with 9 zones and offset 2, 2 + 6 = 8
            // is less than 9, so it is drawn.
            if (scrollOffset + MAX_VISIBLE_ENTRIES < zones.size()) {
                guiGraphics.drawString(this.font, "▼", guiLeft + GUI_WIDTH - 15, guiTop + GUI_HEIGHT - 45, 0xFFFFFF, false);
            }
        }

        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Only asks the server to toggle; the eye icon and name colour change once the cache version
     * changes and tick rebuilds.
     */
    private void toggleVisibility(UUID zoneId) {
        ModNetworking.sendToggleZoneVisibilityToServer(new ToggleZoneVisibilityPacket(zoneId));
    }

    private void removeZone(UUID zoneId) {
        ModNetworking.sendRemoveSafetyZoneToServer(new RemoveSafetyZonePacket(zoneId));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // Scrolling is handled only with more than six zones, and then the event is consumed even
        // at either end where the offset stays put. A positive delta moves toward the top of the
        // list.
        if (zones.size() > MAX_VISIBLE_ENTRIES) {
            if (delta > 0 && scrollOffset > 0) {
                scrollOffset--;
                refreshZones();
            } else if (delta < 0 && scrollOffset + MAX_VISIBLE_ENTRIES < zones.size()) {
                scrollOffset++;
                refreshZones();
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, delta);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the list is open, singleplayer included.
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        // Polls the cache version on every tick, so any change to the cache, including the effect
        // of this screen's own packets, shows up within a tick of reaching it.
        if (SafetyZoneClientCache.getVersion() != lastCacheVersion) {
            refreshZones();
        }
    }
}
