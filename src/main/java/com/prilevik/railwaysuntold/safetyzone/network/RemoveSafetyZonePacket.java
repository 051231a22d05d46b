package com.prilevik.railwaysuntold.safetyzone.network;

import com.prilevik.railwaysuntold.network.ModNetworking;
import com.prilevik.railwaysuntold.safetyzone.data.SafetyZoneSavedData;

import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public class RemoveSafetyZonePacket {
    private final UUID zoneId;

    public RemoveSafetyZonePacket(UUID zoneId) {
        this.zoneId = zoneId;
    }

    public UUID getZoneId() {
        return zoneId;
    }

    public static void encode(RemoveSafetyZonePacket packet, class_2540 buf) {
        buf.method_10797(packet.zoneId);
    }

    public static RemoveSafetyZonePacket decode(class_2540 buf) {
        return new RemoveSafetyZonePacket(buf.method_10790());
    }

    public static void handle(class_3222 player, RemoveSafetyZonePacket packet) {
        class_3218 level = player.method_51469();
        SafetyZoneSavedData savedData = SafetyZoneSavedData.get(level);

        boolean removed = savedData.removeZone(packet.zoneId);

        if (removed) {
            player.method_43496(class_2561.method_43471("gui.railwaysuntold.safety_zone.removed"));

            SyncSafetyZonesPacket syncPacket = SyncSafetyZonesPacket.fromSavedData(level);
            for (class_3222 p : level.method_18456()) {
                ModNetworking.sendSyncSafetyZonesToPlayer(p, syncPacket);
            }
        }
    }
}
