/*
 * Every custom network channel is registered here, and the helpers that send on those channels
 * live here too. register() sets up client-to-server receivers for eight packet IDs. Each receiver
 * decodes the buffer at once, then queues a handler that runs only when the sender is a
 * ServerPlayer. The one server-to-client channel, safety zone sync, gets its receiver only in the
 * client environment, and that receiver updates SafetyZoneClientCache. The send helpers write a
 * packet's own encode output into a fresh buffer and send it under its matching ID, so each decode
 * must read fields in the same order its encode wrote them.
 */
package com.prilevik.railwaysuntold.network;

import com.prilevik.railwaysuntold.RailwaysUntold;
import com.prilevik.railwaysuntold.blocks.network.CruiseControlRemoteOpenGuiPacket;
import com.prilevik.railwaysuntold.blocks.network.CruiseControlRemoteStopTogglePacket;
import com.prilevik.railwaysuntold.blocks.network.CruiseControlRemoteTogglePacket;
import com.prilevik.railwaysuntold.blocks.network.CruiseControlSetSpeedPacket;
import com.prilevik.railwaysuntold.blocks.network.LocationConnectorPacket;
import com.prilevik.railwaysuntold.safetyzone.client.SafetyZoneClientCache;
import com.prilevik.railwaysuntold.safetyzone.network.RemoveSafetyZonePacket;
import com.prilevik.railwaysuntold.safetyzone.network.SaveSafetyZonePacket;
import com.prilevik.railwaysuntold.safetyzone.network.SyncSafetyZonesPacket;
import com.prilevik.railwaysuntold.safetyzone.network.ToggleZoneVisibilityPacket;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;
import dev.architectury.utils.EnvExecutor;

import io.netty.buffer.Unpooled;

import net.minecraft.world.entity.player.Player;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class ModNetworking {
    /**
     * Sender and receiver find each other only by these IDs. Each ID except SYNC_SAFETY_ZONES_ID
     * has one C2S receiver in register(). SYNC_SAFETY_ZONES_ID is received only on the client, in
     * registerClientReceivers().
     */
    public static final ResourceLocation LOCATION_CONNECTOR_ID = RailwaysUntold.id("location_connector");
    public static final ResourceLocation SAVE_SAFETY_ZONE_ID = RailwaysUntold.id("save_safety_zone");
    public static final ResourceLocation REMOVE_SAFETY_ZONE_ID = RailwaysUntold.id("remove_safety_zone");
    public static final ResourceLocation TOGGLE_ZONE_VISIBILITY_ID = RailwaysUntold.id("toggle_zone_visibility");
    public static final ResourceLocation SYNC_SAFETY_ZONES_ID = RailwaysUntold.id("sync_safety_zones");
    public static final ResourceLocation CRUISE_CONTROL_SET_SPEED_ID = RailwaysUntold.id("cruise_control_set_speed");
    public static final ResourceLocation CRUISE_REMOTE_OPEN_GUI_ID = RailwaysUntold.id("cruise_remote_open_gui");
    public static final ResourceLocation CRUISE_REMOTE_TOGGLE_ID = RailwaysUntold.id("cruise_remote_toggle");
    public static final ResourceLocation CRUISE_REMOTE_STOP_TOGGLE_ID = RailwaysUntold.id("cruise_remote_stop_toggle");

    /**
     * Must run on both sides before any of these packets arrive. The C2S receivers are registered
     * unconditionally, and the client-only receiver is added at the end through EnvExecutor.
     */
    public static void register() {
        // Register C2S receivers
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, LOCATION_CONNECTOR_ID, (buf, context) -> {
            // Decoding happens inside the receiver callback, before queueing. The queued task
            // therefore captures only the decoded packet object, never the byte buffer.
            var packet = LocationConnectorPacket.decode(buf);
            // The handler is deferred to the game thread through context.queue. The player lookup
            // and the handler both run there, not on the network thread that delivered the bytes.
            context.queue(() -> {
                Player player = context.getPlayer();
                // A packet from a context whose player is not a ServerPlayer is decoded and then
                // dropped without calling the handler.
                if (player instanceof ServerPlayer serverPlayer) {
                    LocationConnectorPacket.handle(serverPlayer, packet);
                }
            });
        });

        NetworkManager.registerReceiver(NetworkManager.Side.C2S, SAVE_SAFETY_ZONE_ID, (buf, context) -> {
            var packet = SaveSafetyZonePacket.decode(buf);
            context.queue(() -> {
                Player player = context.getPlayer();
                if (player instanceof ServerPlayer serverPlayer) {
                    SaveSafetyZonePacket.handle(serverPlayer, packet);
                }
            });
        });

        NetworkManager.registerReceiver(NetworkManager.Side.C2S, REMOVE_SAFETY_ZONE_ID, (buf, context) -> {
            var packet = RemoveSafetyZonePacket.decode(buf);
            context.queue(() -> {
                Player player = context.getPlayer();
                if (player instanceof ServerPlayer serverPlayer) {
                    RemoveSafetyZonePacket.handle(serverPlayer, packet);
                }
            });
        });

        // The four cruise control receivers follow the same decode, queue and player check
        // pattern. Only the packet class and ID differ.
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, CRUISE_CONTROL_SET_SPEED_ID, (buf, context) -> {
            var packet = CruiseControlSetSpeedPacket.decode(buf);
            context.queue(() -> {
                Player player = context.getPlayer();
                if (player instanceof ServerPlayer serverPlayer) {
                    CruiseControlSetSpeedPacket.handle(serverPlayer, packet);
                }
            });
        });

        NetworkManager.registerReceiver(NetworkManager.Side.C2S, CRUISE_REMOTE_OPEN_GUI_ID, (buf, context) -> {
            var packet = CruiseControlRemoteOpenGuiPacket.decode(buf);
            context.queue(() -> {
                Player player = context.getPlayer();
                if (player instanceof ServerPlayer serverPlayer) {
                    CruiseControlRemoteOpenGuiPacket.handle(serverPlayer, packet);
                }
            });
        });

        NetworkManager.registerReceiver(NetworkManager.Side.C2S, CRUISE_REMOTE_TOGGLE_ID, (buf, context) -> {
            var packet = CruiseControlRemoteTogglePacket.decode(buf);
            context.queue(() -> {
                Player player = context.getPlayer();
                if (player instanceof ServerPlayer serverPlayer) {
                    CruiseControlRemoteTogglePacket.handle(serverPlayer, packet);
                }
            });
        });

        NetworkManager.registerReceiver(NetworkManager.Side.C2S, CRUISE_REMOTE_STOP_TOGGLE_ID, (buf, context) -> {
            var packet = CruiseControlRemoteStopTogglePacket.decode(buf);
            context.queue(() -> {
                Player player = context.getPlayer();
                if (player instanceof ServerPlayer serverPlayer) {
                    CruiseControlRemoteStopTogglePacket.handle(serverPlayer, packet);
                }
            });
        });

        // Registered after the cruise control receivers. Registration order has no effect, because
        // dispatch is keyed by ID.
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, TOGGLE_ZONE_VISIBILITY_ID, (buf, context) -> {
            var packet = ToggleZoneVisibilityPacket.decode(buf);
            context.queue(() -> {
                Player player = context.getPlayer();
                if (player instanceof ServerPlayer serverPlayer) {
                    ToggleZoneVisibilityPacket.handle(serverPlayer, packet);
                }
            });
        });

        // Register S2C receivers (client-side only)
        EnvExecutor.runInEnv(Env.CLIENT, () -> ModNetworking::registerClientReceivers);
    }

    /**
     * Registers the only S2C receiver. Nothing on the server side listens on SYNC_SAFETY_ZONES_ID.
     */
    private static void registerClientReceivers() {
        // Safety zone sync: server -> client
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, SYNC_SAFETY_ZONES_ID, (buf, context) -> {
            var packet = SyncSafetyZonesPacket.decode(buf);
            // The zone list from the packet is handed to the client cache on the client's main
            // thread, after decoding on the receiving thread.
            context.queue(() -> SafetyZoneClientCache.updateFromPacket(packet.getZones()));
        });
    }

    // ===================================================================
    // Sending methods - call these to send packets
    // ===================================================================

    /**
     * Send a packet from client to server using Architectury.
     */
    public static void sendToServer(ResourceLocation id, Object packet, PacketEncoder encoder) {
        // Unpooled.buffer() gives a growable heap buffer, so the encoder can write any amount
        // without sizing it first.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // The encoder receives the packet as Object and must cast it to the type it expects. The
        // ID passed alongside must belong to the same packet type, or the receiver's decode will
        // misread the bytes.
        encoder.encode(packet, buf);
        NetworkManager.sendToServer(id, buf);
    }

    /**
     * Send a packet from server to a specific player using Architectury.
     */
    public static void sendToPlayer(ServerPlayer player, ResourceLocation id, Object packet, PacketEncoder encoder) {
        // Same buffer-and-encode steps as sendToServer, but addressed to one player. Any receiver
        // for the ID must be registered on that player's client.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        encoder.encode(packet, buf);
        NetworkManager.sendToPlayer(player, id, buf);
    }

    // ===================================================================
    // Convenience methods for each packet type
    // ===================================================================

    // Location connector
    public static void sendLocationConnectorToServer(LocationConnectorPacket packet) {
        // Each typed helper below fixes the ID-to-encoder pairing, so callers cannot mix them.
        // Each one matches a receiver lambda in register() that decodes with the same packet
        // class.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        LocationConnectorPacket.encode(packet, buf);
        NetworkManager.sendToServer(LOCATION_CONNECTOR_ID, buf);
    }

    // Save safety zone
    public static void sendSaveSafetyZoneToServer(SaveSafetyZonePacket packet) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        SaveSafetyZonePacket.encode(packet, buf);
        NetworkManager.sendToServer(SAVE_SAFETY_ZONE_ID, buf);
    }

    // Remove safety zone
    public static void sendRemoveSafetyZoneToServer(RemoveSafetyZonePacket packet) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        RemoveSafetyZonePacket.encode(packet, buf);
        NetworkManager.sendToServer(REMOVE_SAFETY_ZONE_ID, buf);
    }

    // Cruise control set speed
    public static void sendCruiseControlSetSpeedToServer(CruiseControlSetSpeedPacket packet) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        CruiseControlSetSpeedPacket.encode(packet, buf);
        NetworkManager.sendToServer(CRUISE_CONTROL_SET_SPEED_ID, buf);
    }

    /**
     * Pairs ToggleZoneVisibilityPacket with TOGGLE_ZONE_VISIBILITY_ID, which is handled by the
     * last C2S receiver in register().
     */
    public static void sendToggleZoneVisibilityToServer(ToggleZoneVisibilityPacket packet) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        ToggleZoneVisibilityPacket.encode(packet, buf);
        NetworkManager.sendToServer(TOGGLE_ZONE_VISIBILITY_ID, buf);
    }

    /**
     * Pairs CruiseControlRemoteOpenGuiPacket with CRUISE_REMOTE_OPEN_GUI_ID.
     */
    public static void sendCruiseControlRemoteOpenGuiToServer(CruiseControlRemoteOpenGuiPacket packet) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        CruiseControlRemoteOpenGuiPacket.encode(packet, buf);
        NetworkManager.sendToServer(CRUISE_REMOTE_OPEN_GUI_ID, buf);
    }

    /**
     * Pairs CruiseControlRemoteTogglePacket with CRUISE_REMOTE_TOGGLE_ID.
     */
    public static void sendCruiseControlRemoteToggleToServer(CruiseControlRemoteTogglePacket packet) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        CruiseControlRemoteTogglePacket.encode(packet, buf);
        NetworkManager.sendToServer(CRUISE_REMOTE_TOGGLE_ID, buf);
    }

    /**
     * Pairs CruiseControlRemoteStopTogglePacket with CRUISE_REMOTE_STOP_TOGGLE_ID.
     */
    public static void sendCruiseControlRemoteStopToggleToServer(CruiseControlRemoteStopTogglePacket packet) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        CruiseControlRemoteStopTogglePacket.encode(packet, buf);
        NetworkManager.sendToServer(CRUISE_REMOTE_STOP_TOGGLE_ID, buf);
    }

    /**
     * This is the only typed server-to-client sender. The receiving client decodes with
     * SyncSafetyZonesPacket.decode and refreshes its safety zone cache.
     */
    public static void sendSyncSafetyZonesToPlayer(ServerPlayer player, SyncSafetyZonesPacket packet) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        SyncSafetyZonesPacket.encode(packet, buf);
        NetworkManager.sendToPlayer(player, SYNC_SAFETY_ZONES_ID, buf);
    }

    // Functional interface for encoding packets
    @FunctionalInterface
    public interface PacketEncoder {
        /**
         * Implementations write the packet's fields into buf in exactly the order the matching
         * decode reads them back.
         */
        void encode(Object packet, FriendlyByteBuf buf);
    }
}
