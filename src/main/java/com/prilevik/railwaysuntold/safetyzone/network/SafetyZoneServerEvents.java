package com.prilevik.railwaysuntold.safetyzone.network;

import com.prilevik.railwaysuntold.network.ModNetworking;

import dev.architectury.event.events.common.PlayerEvent;

import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side safety zone events using Architectury Events.
 * Handles syncing zones to players when they join or change dimensions.
 */
public class SafetyZoneServerEvents {

    /**
     * Clients hold only one level's zones, so the list is resent on join and on every dimension
     * change.
     */
    public static void register() {
        PlayerEvent.PLAYER_JOIN.register(player -> syncSafetyZones(player));

        PlayerEvent.CHANGE_DIMENSION.register((player, oldLevel, newLevel) -> syncSafetyZones(player));
    }

    private static void syncSafetyZones(ServerPlayer player) {
        SyncSafetyZonesPacket packet = SyncSafetyZonesPacket.fromSavedData(player.serverLevel());
        ModNetworking.sendSyncSafetyZonesToPlayer(player, packet);
    }
}
