package com.prilevik.railwaysuntold.safetyzone.network;

import com.prilevik.railwaysuntold.network.ModNetworking;
import com.prilevik.railwaysuntold.safetyzone.data.SafetyZoneSavedData;

import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public class ToggleZoneVisibilityPacket {
    private final UUID zoneId;

    public ToggleZoneVisibilityPacket(UUID zoneId) {
        this.zoneId = zoneId;
    }

    public UUID getZoneId() {
        return zoneId;
    }

    public static void encode(ToggleZoneVisibilityPacket packet, class_2540 buf) {
        buf.method_10797(packet.zoneId);
    }

    public static ToggleZoneVisibilityPacket decode(class_2540 buf) {
        return new ToggleZoneVisibilityPacket(buf.method_10790());
    }

    public static void handle(class_3222 player, ToggleZoneVisibilityPacket packet) {
        class_3218 level = player.method_51469();
        SafetyZoneSavedData savedData = SafetyZoneSavedData.get(level);
        savedData.toggleZoneVisibility(packet.zoneId);

        SyncSafetyZonesPacket syncPacket = SyncSafetyZonesPacket.fromSavedData(level);
        for (class_3222 p : level.method_18456()) {
            ModNetworking.sendSyncSafetyZonesToPlayer(p, syncPacket);
        }
    }
}
