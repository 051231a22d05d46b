/*
 * Client request to create a zone from a name and two opposite corners. encode and decode must
 * keep the same order: name, then corner1, then corner2. The handler refuses identical corners.
 * Otherwise it adds the zone to the sender's current level, confirms by name and sends the updated
 * zone list to that level's players.
 */
package com.prilevik.railwaysuntold.safetyzone.network;

import com.prilevik.railwaysuntold.network.ModNetworking;
import com.prilevik.railwaysuntold.safetyzone.data.SafetyZoneSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class SaveSafetyZonePacket {
    private final String name;
    private final BlockPos corner1;
    private final BlockPos corner2;

    /**
     * Corners may come in any order; the SafetyZone constructor sorts them per axis.
     */
    public SaveSafetyZonePacket(String name, BlockPos corner1, BlockPos corner2) {
        this.name = name;
        this.corner1 = corner1;
        this.corner2 = corner2;
    }

    public String getName() {
        return name;
    }

    public BlockPos getCorner1() {
        return corner1;
    }

    public BlockPos getCorner2() {
        return corner2;
    }

    public static void encode(SaveSafetyZonePacket packet, FriendlyByteBuf buf) {
        buf.writeUtf(packet.name);
        buf.writeBlockPos(packet.corner1);
        buf.writeBlockPos(packet.corner2);
    }

    public static SaveSafetyZonePacket decode(FriendlyByteBuf buf) {
        return new SaveSafetyZonePacket(
                buf.readUtf(),
                buf.readBlockPos(),
                buf.readBlockPos()
        );
    }

    public static void handle(ServerPlayer player, SaveSafetyZonePacket packet) {
        // Only the exact same block is refused; corners such as (0,64,0) and (5,64,0) still pass
        // and make a zone one block thick in y and z.
        if (packet.corner1.equals(packet.corner2)) {
            player.sendSystemMessage(Component.translatable("gui.railwaysuntold.safety_zone.invalid_zone"));
            return;
        }

        ServerLevel level = player.serverLevel();
        SafetyZoneSavedData savedData = SafetyZoneSavedData.get(level);
        // The returned id is not used here; clients learn it from the sync that follows.
        savedData.addZone(packet.name, packet.corner1, packet.corner2);

        player.sendSystemMessage(Component.translatable("gui.railwaysuntold.safety_zone.saved", packet.name));

        // Built after addZone so the snapshot includes the new zone.
        SyncSafetyZonesPacket syncPacket = SyncSafetyZonesPacket.fromSavedData(level);
        for (ServerPlayer p : level.players()) {
            ModNetworking.sendSyncSafetyZonesToPlayer(p, syncPacket);
        }
    }
}
