// Stand-in for Architectury's NetworkManager. Holds only what Railways Untold (and its stand-in host) calls.
package dev.architectury.networking;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import com.mojang.logging.LogUtils;

import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

/**
 * Packets between the in-process client and the server. The stand-in host joins them with
 * {@link #connect}, as single-player joins its client to the integrated server: one server player
 * and the client's own player. A packet is handed, as the bytes its sender wrote, to the receiver
 * registered for its id on the other side at once; the receiving side's main thread is the caller's
 * thread here, so {@link PacketContext#queue} runs its task at once too.
 */
public final class NetworkManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<Side, Map<ResourceLocation, NetworkReceiver>> RECEIVERS = new EnumMap<>(Side.class);

    @Nullable
    private static ServerPlayer connectedServerPlayer;
    @Nullable
    private static Player connectedClientPlayer;

    private NetworkManager() {}

    public enum Side {
        /** Server to client. */
        S2C,
        /** Client to server. */
        C2S
    }

    @FunctionalInterface
    public interface NetworkReceiver {
        void receive(FriendlyByteBuf buf, PacketContext context);
    }

    /** The side a packet arrived on. */
    public interface PacketContext {
        /** The server player who sent a C2S packet, or the client's player for an S2C packet. */
        Player getPlayer();

        /** Runs the task on the receiving side's main thread. */
        void queue(Runnable runnable);
    }

    public static synchronized void registerReceiver(Side side, ResourceLocation id, NetworkReceiver receiver) {
        // As on Fabric, the first receiver registered for an id keeps it.
        if (RECEIVERS.computeIfAbsent(side, s -> new HashMap<>()).putIfAbsent(id, receiver) != null) {
            LOGGER.warn("A {} receiver for {} is already registered; the new one is ignored", side, id);
        }
    }

    /** Client side: sends a packet to the server the client is connected to. */
    public static void sendToServer(ResourceLocation id, FriendlyByteBuf buf) {
        ServerPlayer sender = connectedServerPlayer;
        if (sender == null || Platform.getEnvironment() != Env.CLIENT) {
            throw new IllegalStateException("Cannot send " + id + " to the server: the client is not connected");
        }
        deliver(Side.C2S, id, buf, sender);
    }

    /** Server side: sends a packet to one player's client. */
    public static void sendToPlayer(ServerPlayer player, ResourceLocation id, FriendlyByteBuf buf) {
        Player receiver = connectedClientPlayer;
        if (player != connectedServerPlayer || receiver == null) {
            // No client of this player runs in this process; the packet goes nowhere.
            LOGGER.debug("Packet {} for a player without a client in this process is dropped", id);
            return;
        }
        deliver(Side.S2C, id, buf, receiver);
    }

    /**
     * Host side: connects the in-process client, whose own player is {@code clientPlayer}, to the
     * server as {@code serverPlayer}.
     */
    public static synchronized void connect(ServerPlayer serverPlayer, Player clientPlayer) {
        connectedServerPlayer = serverPlayer;
        connectedClientPlayer = clientPlayer;
    }

    /** Host side: the client leaves the server. */
    public static synchronized void disconnect() {
        connectedServerPlayer = null;
        connectedClientPlayer = null;
    }

    /** Host side: the client's own player, while the client is connected as {@code serverPlayer}; null otherwise. */
    @Nullable
    public static Player clientPlayerOf(ServerPlayer serverPlayer) {
        return serverPlayer == connectedServerPlayer ? connectedClientPlayer : null;
    }

    private static void deliver(Side side, ResourceLocation id, FriendlyByteBuf buf, Player player) {
        NetworkReceiver receiver;
        synchronized (NetworkManager.class) {
            receiver = RECEIVERS.getOrDefault(side, Map.of()).get(id);
        }
        if (receiver == null) {
            LOGGER.warn("Unknown {} packet {}: no receiver is registered for it", side, id);
            return;
        }
        receiver.receive(buf, new PacketContext() {
            @Override
            public Player getPlayer() {
                return player;
            }

            @Override
            public void queue(Runnable runnable) {
                runnable.run();
            }
        });
    }
}
