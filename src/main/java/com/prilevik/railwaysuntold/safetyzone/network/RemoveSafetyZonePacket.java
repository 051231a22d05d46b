/*
 * Client request to delete one zone, carrying only its UUID. The handler removes it from the
 * sender's current level. Only if something was removed does it confirm to the sender and push the
 * full updated zone list to every player in that level.
 */
package com.prilevik.railwaysuntold.safetyzone.network;

import com.prilevik.railwaysuntold.network.ModNetworking;
import com.prilevik.railwaysuntold.safetyzone.data.SafetyZoneSavedData;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class RemoveSafetyZonePacket {
    private final UUID zoneId;

    public RemoveSafetyZonePacket(UUID zoneId) {
        this.zoneId = zoneId;
    }

    public UUID getZoneId() {
        return zoneId;
    }

    public static void encode(RemoveSafetyZonePacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.zoneId);
    }

    public static RemoveSafetyZonePacket decode(FriendlyByteBuf buf) {
        return new RemoveSafetyZonePacket(buf.readUUID());
    }

    /**
     * Uses the level the player is in now, so an id from another dimension matches nothing and
     * there is no message or sync.
     */
    public static void handle(ServerPlayer player, RemoveSafetyZonePacket packet) {
        ServerLevel level = player.serverLevel();
        SafetyZoneSavedData savedData = SafetyZoneSavedData.get(level);

        boolean removed = savedData.removeZone(packet.zoneId);

        if (removed) {
            player.sendSystemMessage(Component.translatable("gui.railwaysuntold.safety_zone.removed"));

            // Built once, after the removal, and sent to each player in this level; players in
            // other levels get nothing.
            SyncSafetyZonesPacket syncPacket = SyncSafetyZonesPacket.fromSavedData(level);
            for (ServerPlayer p : level.players()) {
                ModNetworking.sendSyncSafetyZonesToPlayer(p, syncPacket);
            }
        }
    }
}
