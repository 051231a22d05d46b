package com.prilevik.railwaysuntold.safetyzone.network;

import com.prilevik.railwaysuntold.safetyzone.data.SafetyZone;
import com.prilevik.railwaysuntold.safetyzone.data.SafetyZoneData;
import com.prilevik.railwaysuntold.safetyzone.data.SafetyZoneSavedData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_3218;

/**
 * Packet to synchronize safety zones from server to client.
 */
public class SyncSafetyZonesPacket {
    private final List<SafetyZoneData> zones;

    public SyncSafetyZonesPacket(List<SafetyZoneData> zones) {
        this.zones = zones;
    }

    public static SyncSafetyZonesPacket fromSavedData(class_3218 level) {
        SafetyZoneSavedData savedData = SafetyZoneSavedData.get(level);
        List<SafetyZone> zones = savedData.getAllZones();

        List<SafetyZoneData> zoneDataList = zones.stream()
                .map(zone -> new SafetyZoneData(
                        zone.getZoneId(),
                        zone.getName(),
                        zone.getMinCorner(),
                        zone.getMaxCorner(),
                        zone.isVisible()
                ))
                .toList();

        return new SyncSafetyZonesPacket(zoneDataList);
    }

    public List<SafetyZoneData> getZones() {
        return zones;
    }

    public static void encode(SyncSafetyZonesPacket packet, class_2540 buf) {
        buf.writeInt(packet.zones.size());
        for (SafetyZoneData zone : packet.zones) {
            buf.method_10797(zone.zoneId());
            buf.method_10814(zone.name());
            buf.method_10807(zone.minCorner());
            buf.method_10807(zone.maxCorner());
            buf.writeBoolean(zone.visible());
        }
    }

    public static SyncSafetyZonesPacket decode(class_2540 buf) {
        int size = buf.readInt();
        List<SafetyZoneData> zones = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            UUID zoneId = buf.method_10790();
            String name = buf.method_19772();
            class_2338 minCorner = buf.method_10811();
            class_2338 maxCorner = buf.method_10811();
            boolean visible = buf.readBoolean();
            zones.add(new SafetyZoneData(zoneId, name, minCorner, maxCorner, visible));
        }
        return new SyncSafetyZonesPacket(zones);
    }
}
