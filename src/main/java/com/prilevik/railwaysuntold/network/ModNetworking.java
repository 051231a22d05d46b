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

import net.minecraft.class_1657;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public class ModNetworking {
    public static final class_2960 LOCATION_CONNECTOR_ID = RailwaysUntold.id("location_connector");
    public static final class_2960 SAVE_SAFETY_ZONE_ID = RailwaysUntold.id("save_safety_zone");
    public static final class_2960 REMOVE_SAFETY_ZONE_ID = RailwaysUntold.id("remove_safety_zone");
    public static final class_2960 TOGGLE_ZONE_VISIBILITY_ID = RailwaysUntold.id("toggle_zone_visibility");
    public static final class_2960 SYNC_SAFETY_ZONES_ID = RailwaysUntold.id("sync_safety_zones");
    public static final class_2960 CRUISE_CONTROL_SET_SPEED_ID = RailwaysUntold.id("cruise_control_set_speed");
    public static final class_2960 CRUISE_REMOTE_OPEN_GUI_ID = RailwaysUntold.id("cruise_remote_open_gui");
    public static final class_2960 CRUISE_REMOTE_TOGGLE_ID = RailwaysUntold.id("cruise_remote_toggle");
    public static final class_2960 CRUISE_REMOTE_STOP_TOGGLE_ID = RailwaysUntold.id("cruise_remote_stop_toggle");

    public static void register() {
        // Register C2S receivers
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, LOCATION_CONNECTOR_ID, (buf, context) -> {
            var packet = LocationConnectorPacket.decode(buf);
            context.queue(() -> {
                class_1657 player = context.getPlayer();
                if (player instanceof class_3222 serverPlayer) {
                    LocationConnectorPacket.handle(serverPlayer, packet);
                }
            });
        });

        NetworkManager.registerReceiver(NetworkManager.Side.C2S, SAVE_SAFETY_ZONE_ID, (buf, context) -> {
            var packet = SaveSafetyZonePacket.decode(buf);
            context.queue(() -> {
                class_1657 player = context.getPlayer();
                if (player instanceof class_3222 serverPlayer) {
                    SaveSafetyZonePacket.handle(serverPlayer, packet);
                }
            });
        });

        NetworkManager.registerReceiver(NetworkManager.Side.C2S, REMOVE_SAFETY_ZONE_ID, (buf, context) -> {
            var packet = RemoveSafetyZonePacket.decode(buf);
            context.queue(() -> {
                class_1657 player = context.getPlayer();
                if (player instanceof class_3222 serverPlayer) {
                    RemoveSafetyZonePacket.handle(serverPlayer, packet);
                }
            });
        });

        NetworkManager.registerReceiver(NetworkManager.Side.C2S, CRUISE_CONTROL_SET_SPEED_ID, (buf, context) -> {
            var packet = CruiseControlSetSpeedPacket.decode(buf);
            context.queue(() -> {
                class_1657 player = context.getPlayer();
                if (player instanceof class_3222 serverPlayer) {
                    CruiseControlSetSpeedPacket.handle(serverPlayer, packet);
                }
            });
        });

        NetworkManager.registerReceiver(NetworkManager.Side.C2S, CRUISE_REMOTE_OPEN_GUI_ID, (buf, context) -> {
            var packet = CruiseControlRemoteOpenGuiPacket.decode(buf);
            context.queue(() -> {
                class_1657 player = context.getPlayer();
                if (player instanceof class_3222 serverPlayer) {
                    CruiseControlRemoteOpenGuiPacket.handle(serverPlayer, packet);
                }
            });
        });

        NetworkManager.registerReceiver(NetworkManager.Side.C2S, CRUISE_REMOTE_TOGGLE_ID, (buf, context) -> {
            var packet = CruiseControlRemoteTogglePacket.decode(buf);
            context.queue(() -> {
                class_1657 player = context.getPlayer();
                if (player instanceof class_3222 serverPlayer) {
                    CruiseControlRemoteTogglePacket.handle(serverPlayer, packet);
                }
            });
        });

        NetworkManager.registerReceiver(NetworkManager.Side.C2S, CRUISE_REMOTE_STOP_TOGGLE_ID, (buf, context) -> {
            var packet = CruiseControlRemoteStopTogglePacket.decode(buf);
            context.queue(() -> {
                class_1657 player = context.getPlayer();
                if (player instanceof class_3222 serverPlayer) {
                    CruiseControlRemoteStopTogglePacket.handle(serverPlayer, packet);
                }
            });
        });

        NetworkManager.registerReceiver(NetworkManager.Side.C2S, TOGGLE_ZONE_VISIBILITY_ID, (buf, context) -> {
            var packet = ToggleZoneVisibilityPacket.decode(buf);
            context.queue(() -> {
                class_1657 player = context.getPlayer();
                if (player instanceof class_3222 serverPlayer) {
                    ToggleZoneVisibilityPacket.handle(serverPlayer, packet);
                }
            });
        });

        // Register S2C receivers (client-side only)
        EnvExecutor.runInEnv(Env.CLIENT, () -> ModNetworking::registerClientReceivers);
    }

    private static void registerClientReceivers() {
        // Safety zone sync: server -> client
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, SYNC_SAFETY_ZONES_ID, (buf, context) -> {
            var packet = SyncSafetyZonesPacket.decode(buf);
            context.queue(() -> SafetyZoneClientCache.updateFromPacket(packet.getZones()));
        });
    }

    // ===================================================================
    // Sending methods - call these to send packets
    // ===================================================================

    /**
     * Send a packet from client to server using Architectury.
     */
    public static void sendToServer(class_2960 id, Object packet, PacketEncoder encoder) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        encoder.encode(packet, buf);
        NetworkManager.sendToServer(id, buf);
    }

    /**
     * Send a packet from server to a specific player using Architectury.
     */
    public static void sendToPlayer(class_3222 player, class_2960 id, Object packet, PacketEncoder encoder) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        encoder.encode(packet, buf);
        NetworkManager.sendToPlayer(player, id, buf);
    }

    // ===================================================================
    // Convenience methods for each packet type
    // ===================================================================

    // Location connector
    public static void sendLocationConnectorToServer(LocationConnectorPacket packet) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        LocationConnectorPacket.encode(packet, buf);
        NetworkManager.sendToServer(LOCATION_CONNECTOR_ID, buf);
    }

    // Save safety zone
    public static void sendSaveSafetyZoneToServer(SaveSafetyZonePacket packet) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        SaveSafetyZonePacket.encode(packet, buf);
        NetworkManager.sendToServer(SAVE_SAFETY_ZONE_ID, buf);
    }

    // Remove safety zone
    public static void sendRemoveSafetyZoneToServer(RemoveSafetyZonePacket packet) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        RemoveSafetyZonePacket.encode(packet, buf);
        NetworkManager.sendToServer(REMOVE_SAFETY_ZONE_ID, buf);
    }

    // Cruise control set speed
    public static void sendCruiseControlSetSpeedToServer(CruiseControlSetSpeedPacket packet) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        CruiseControlSetSpeedPacket.encode(packet, buf);
        NetworkManager.sendToServer(CRUISE_CONTROL_SET_SPEED_ID, buf);
    }

    public static void sendToggleZoneVisibilityToServer(ToggleZoneVisibilityPacket packet) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        ToggleZoneVisibilityPacket.encode(packet, buf);
        NetworkManager.sendToServer(TOGGLE_ZONE_VISIBILITY_ID, buf);
    }

    public static void sendCruiseControlRemoteOpenGuiToServer(CruiseControlRemoteOpenGuiPacket packet) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        CruiseControlRemoteOpenGuiPacket.encode(packet, buf);
        NetworkManager.sendToServer(CRUISE_REMOTE_OPEN_GUI_ID, buf);
    }

    public static void sendCruiseControlRemoteToggleToServer(CruiseControlRemoteTogglePacket packet) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        CruiseControlRemoteTogglePacket.encode(packet, buf);
        NetworkManager.sendToServer(CRUISE_REMOTE_TOGGLE_ID, buf);
    }

    public static void sendCruiseControlRemoteStopToggleToServer(CruiseControlRemoteStopTogglePacket packet) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        CruiseControlRemoteStopTogglePacket.encode(packet, buf);
        NetworkManager.sendToServer(CRUISE_REMOTE_STOP_TOGGLE_ID, buf);
    }

    public static void sendSyncSafetyZonesToPlayer(class_3222 player, SyncSafetyZonesPacket packet) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        SyncSafetyZonesPacket.encode(packet, buf);
        NetworkManager.sendToPlayer(player, SYNC_SAFETY_ZONES_ID, buf);
    }

    // Functional interface for encoding packets
    @FunctionalInterface
    public interface PacketEncoder {
        void encode(Object packet, class_2540 buf);
    }
}
