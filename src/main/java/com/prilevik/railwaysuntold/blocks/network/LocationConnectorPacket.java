/*
 * Carries only a connector block position from client to server. The server runs
 * LocationConnectorInitializer.initialize for the sending player.
 */
package com.prilevik.railwaysuntold.blocks.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public class LocationConnectorPacket {

    private final BlockPos blockPos;

    public LocationConnectorPacket(BlockPos blockPos) {
        this.blockPos = blockPos;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    public static void encode(LocationConnectorPacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.blockPos);
    }

    public static LocationConnectorPacket decode(FriendlyByteBuf buf) {
        return new LocationConnectorPacket(buf.readBlockPos());
    }

    public static void handle(ServerPlayer player, LocationConnectorPacket packet) {
        LocationConnectorInitializer.InitializationResult result =
            LocationConnectorInitializer.initialize(player, packet.blockPos);

        // The result's message is sent as a system chat message whether or not initialization
        // succeeded, and the head in the result is not used.
        player.sendSystemMessage(result.message());
    }
}
