package com.prilevik.railwaysuntold.safetyzone.data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.class_18;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_3218;

/**
 * Persistent data storage for safety zones.
 */
public class SafetyZoneSavedData extends class_18 {
    private static final String DATA_NAME = "railwaysuntold_safety_zones";

    private final List<SafetyZone> zones = new ArrayList<>();

    public SafetyZoneSavedData() {
        super();
    }

    private SafetyZoneSavedData(class_2487 tag) {
        if (tag.method_10573("zones", 9)) {
            class_2499 zonesListTag = tag.method_10554("zones", 10);
            for (int i = 0; i < zonesListTag.size(); i++) {
                class_2487 zoneTag = zonesListTag.method_10602(i);
                SafetyZone zone = SafetyZone.fromNbt(zoneTag);
                zones.add(zone);
            }
        }
    }

    @Override
    public class_2487 method_75(class_2487 tag) {
        class_2499 zonesListTag = new class_2499();
        for (SafetyZone zone : zones) {
            zonesListTag.add(zone.toNbt());
        }
        tag.method_10566("zones", zonesListTag);
        return tag;
    }

    public static SafetyZoneSavedData get(class_3218 level) {
        return level.method_17983().method_17924(
                SafetyZoneSavedData::new,
                SafetyZoneSavedData::new,
                DATA_NAME
        );
    }

    public UUID addZone(String name, class_2338 corner1, class_2338 corner2) {
        UUID zoneId = UUID.randomUUID();
        SafetyZone zone = new SafetyZone(zoneId, name, corner1, corner2, true);
        zones.add(zone);
        method_80();
        return zoneId;
    }

    public boolean removeZone(UUID zoneId) {
        boolean removed = zones.removeIf(zone -> zone.getZoneId().equals(zoneId));
        if (removed) {
            method_80();
        }
        return removed;
    }

    @Nullable
    public Boolean toggleZoneVisibility(UUID zoneId) {
        for (SafetyZone zone : zones) {
            if (zone.getZoneId().equals(zoneId)) {
                zone.setVisible(!zone.isVisible());
                method_80();
                return zone.isVisible();
            }
        }
        return null;
    }

    public List<SafetyZone> getAllZones() {
        return new ArrayList<>(zones);
    }
}
