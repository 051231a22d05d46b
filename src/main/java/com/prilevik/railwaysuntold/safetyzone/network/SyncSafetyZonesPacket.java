/*
 * Server-to-client snapshot of every zone in one level, copied into SafetyZoneData records. Wire
 * format: an int count, then for each zone its UUID, name, min corner, max corner and visible
 * flag; decode reads them in the same order. Each packet carries the whole list rather than
 * changes, and the add, remove and toggle handlers all rebuild it through fromSavedData.
 */
package com.prilevik.railwaysuntold.safetyzone.network;

import com.prilevik.railwaysuntold.safetyzone.data.SafetyZone;
import com.prilevik.railwaysuntold.safetyzone.data.SafetyZoneData;
import com.prilevik.railwaysuntold.safetyzone.data.SafetyZoneSavedData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;

/**
 * Packet to synchronize safety zones from server to client.
 */
public class SyncSafetyZonesPacket {
    private final List<SafetyZoneData> zones;

    public SyncSafetyZonesPacket(List<SafetyZoneData> zones) {
        this.zones = zones;
    }

    /**
     * The visible flag is copied into each record now, so later toggles don't change a packet that
     * is already built.
     */
    public static SyncSafetyZonesPacket fromSavedData(ServerLevel level) {
        SafetyZoneSavedData savedData = SafetyZoneSavedData.get(level);
        List<SafetyZone> zones = savedData.getAllZones();

        // Stream.toList returns an unmodifiable list, while decode builds a mutable ArrayList, so
        // what getZones allows depends on where the packet came from.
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

    public static void encode(SyncSafetyZonesPacket packet, FriendlyByteBuf buf) {
        // The count goes first so decode knows how many entries to read; an empty level sends only
        // a 0.
        buf.writeInt(packet.zones.size());
        for (SafetyZoneData zone : packet.zones) {
            buf.writeUUID(zone.zoneId());
            buf.writeUtf(zone.name());
            buf.writeBlockPos(zone.minCorner());
            buf.writeBlockPos(zone.maxCorner());
            buf.writeBoolean(zone.visible());
        }
    }

    public static SyncSafetyZonesPacket decode(FriendlyByteBuf buf) {
        int size = buf.readInt();
        // The count read from the buffer is also used as the list's starting capacity.
        List<SafetyZoneData> zones = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            UUID zoneId = buf.readUUID();
            String name = buf.readUtf();
            BlockPos minCorner = buf.readBlockPos();
            BlockPos maxCorner = buf.readBlockPos();
            boolean visible = buf.readBoolean();
            zones.add(new SafetyZoneData(zoneId, name, minCorner, maxCorner, visible));
        }
        return new SyncSafetyZonesPacket(zones);
    }
}
