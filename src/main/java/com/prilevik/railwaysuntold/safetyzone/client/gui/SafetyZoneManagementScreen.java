package com.prilevik.railwaysuntold.safetyzone.client.gui;

import com.prilevik.railwaysuntold.network.ModNetworking;
import com.prilevik.railwaysuntold.safetyzone.client.SafetyZoneClientCache;
import com.prilevik.railwaysuntold.safetyzone.network.RemoveSafetyZonePacket;
import com.prilevik.railwaysuntold.safetyzone.network.ToggleZoneVisibilityPacket;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class SafetyZoneManagementScreen extends class_437 {

    private static final int GUI_WIDTH = 280;
    private static final int GUI_HEIGHT = 200;
    private static final int ENTRY_HEIGHT = 24;
    private static final int MAX_VISIBLE_ENTRIES = 6;
    private static final int MAX_ZONE_NAME_DISPLAY_LENGTH = 25;

    private int scrollOffset = 0;
    private int lastCacheVersion = -1;
    private List<SafetyZoneClientCache.CachedZone> zones;

    public SafetyZoneManagementScreen() {
        super(class_2561.method_43471("gui.railwaysuntold.safety_zone.management_title"));
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        refreshZones();
    }

    private void refreshZones() {
        this.zones = SafetyZoneClientCache.getZones();
        this.lastCacheVersion = SafetyZoneClientCache.getVersion();
        int maxScrollOffset = Math.max(0, zones.size() - MAX_VISIBLE_ENTRIES);
        this.scrollOffset = Math.min(scrollOffset, maxScrollOffset);

        this.method_37067();

        int centerX = this.field_22789 / 2;
        int guiLeft = centerX - GUI_WIDTH / 2;
        int guiTop = (this.field_22790 - GUI_HEIGHT) / 2;
        int listTop = guiTop + 30;

        int visibleCount = Math.min(MAX_VISIBLE_ENTRIES, zones.size() - scrollOffset);

        for (int i = 0; i < visibleCount; i++) {
            int index = scrollOffset + i;
            if (index >= zones.size()) break;

            SafetyZoneClientCache.CachedZone zone = zones.get(index);
            int entryY = listTop + i * ENTRY_HEIGHT;

            // Eye toggle button
            String eyeText = zone.visible() ? "◉" : "○";
            class_4185 toggleBtn = class_4185.method_46430(
                    class_2561.method_43470(eyeText),
                    btn -> toggleVisibility(zone.zoneId())
            ).method_46434(guiLeft + GUI_WIDTH - 60, entryY, 20, 20).method_46431();
            this.method_37063(toggleBtn);

            // Remove button
            class_4185 deleteBtn = class_4185.method_46430(
                    class_2561.method_43470("✖"),
                    btn -> removeZone(zone.zoneId())
            ).method_46434(guiLeft + GUI_WIDTH - 35, entryY, 20, 20).method_46431();
            this.method_37063(deleteBtn);
        }

        // Close button at bottom
        class_4185 closeBtn = class_4185.method_46430(
                class_2561.method_43470("Close"),
                btn -> this.method_25419()
        ).method_46434(centerX - 30, guiTop + GUI_HEIGHT - 30, 60, 20).method_46431();
        this.method_37063(closeBtn);
    }

    public void method_25420(class_332 guiGraphics) {
        ScreenRenderingUtils.drawDarkOverlay(guiGraphics, this.field_22789, this.field_22790);
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.method_25420(guiGraphics);

        int centerX = this.field_22789 / 2;
        int guiLeft = centerX - GUI_WIDTH / 2;
        int guiTop = (this.field_22790 - GUI_HEIGHT) / 2;

        // Draw panel background with border and title
        ScreenRenderingUtils.drawPanel(guiGraphics, this.field_22793, this.field_22785, guiLeft, guiTop, GUI_WIDTH, GUI_HEIGHT, centerX);

        // Draw zone entries
        int listTop = guiTop + 30;

        if (zones.isEmpty()) {
            // Empty state message
            class_2561 noZones = class_2561.method_43471("gui.railwaysuntold.safety_zone.no_zones");
            int textWidth = this.field_22793.method_27525(noZones);
            guiGraphics.method_51439(this.field_22793, noZones, centerX - textWidth / 2, listTop + 20, 0x888888, false);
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
                guiGraphics.method_25294(guiLeft + 5, entryY, guiLeft + GUI_WIDTH - 5, entryY + ENTRY_HEIGHT - 2, bgColor);

                // Draw zone name (truncate if too long)
                String displayName = zone.name();
                if (displayName.length() > MAX_ZONE_NAME_DISPLAY_LENGTH) {
                    displayName = displayName.substring(0, MAX_ZONE_NAME_DISPLAY_LENGTH - 3) + "...";
                }
                int textColor = zone.visible() ? 0xFFFF00 : 0x888888; // Yellow if visible
                guiGraphics.method_51433(this.field_22793, displayName, guiLeft + 10, entryY + 6, textColor, false);
            }

            // Draw scroll indicators if needed
            if (scrollOffset > 0) {
                guiGraphics.method_51433(this.field_22793, "▲", guiLeft + GUI_WIDTH - 15, guiTop + 22, 0xFFFFFF, false);
            }
            if (scrollOffset + MAX_VISIBLE_ENTRIES < zones.size()) {
                guiGraphics.method_51433(this.field_22793, "▼", guiLeft + GUI_WIDTH - 15, guiTop + GUI_HEIGHT - 45, 0xFFFFFF, false);
            }
        }

        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void toggleVisibility(UUID zoneId) {
        ModNetworking.sendToggleZoneVisibilityToServer(new ToggleZoneVisibilityPacket(zoneId));
    }

    private void removeZone(UUID zoneId) {
        ModNetworking.sendRemoveSafetyZoneToServer(new RemoveSafetyZonePacket(zoneId));
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double delta) {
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
        return super.method_25401(mouseX, mouseY, delta);
    }

    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25393() {
        super.method_25393();
        if (SafetyZoneClientCache.getVersion() != lastCacheVersion) {
            refreshZones();
        }
    }
}
