/*
 * Client request to flip the visibility of one zone, by UUID, in the sender's current level. The
 * handler always sends the zone list to every player in that level, whether or not the id matched.
 */
package com.prilevik.railwaysuntold.safetyzone.network;

import com.prilevik.railwaysuntold.network.ModNetworking;
import com.prilevik.railwaysuntold.safetyzone.data.SafetyZoneSavedData;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class ToggleZoneVisibilityPacket {
    private final UUID zoneId;

    public ToggleZoneVisibilityPacket(UUID zoneId) {
        this.zoneId = zoneId;
    }

    public UUID getZoneId() {
        return zoneId;
    }

    public static void encode(ToggleZoneVisibilityPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.zoneId);
    }

    public static ToggleZoneVisibilityPacket decode(FriendlyByteBuf buf) {
        return new ToggleZoneVisibilityPacket(buf.readUUID());
    }

    public static void handle(ServerPlayer player, ToggleZoneVisibilityPacket packet) {
        ServerLevel level = player.serverLevel();
        SafetyZoneSavedData savedData = SafetyZoneSavedData.get(level);
        // Returns null for an unknown id; the result is ignored, so the sync below still happens.
        savedData.toggleZoneVisibility(packet.zoneId);

        // The snapshot is taken after the toggle, so clients receive the new visibility.
        SyncSafetyZonesPacket syncPacket = SyncSafetyZonesPacket.fromSavedData(level);
        for (ServerPlayer p : level.players()) {
            ModNetworking.sendSyncSafetyZonesToPlayer(p, syncPacket);
        }
    }
}
