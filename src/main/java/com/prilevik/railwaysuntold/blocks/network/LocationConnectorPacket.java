package com.prilevik.railwaysuntold.blocks.network;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_3222;

public class LocationConnectorPacket {

    private final class_2338 blockPos;

    public LocationConnectorPacket(class_2338 blockPos) {
        this.blockPos = blockPos;
    }

    public class_2338 getBlockPos() {
        return blockPos;
    }

    public static void encode(LocationConnectorPacket packet, class_2540 buf) {
        buf.method_10807(packet.blockPos);
    }

    public static LocationConnectorPacket decode(class_2540 buf) {
        return new LocationConnectorPacket(buf.method_10811());
    }

    public static void handle(class_3222 player, LocationConnectorPacket packet) {
        LocationConnectorInitializer.InitializationResult result =
            LocationConnectorInitializer.initialize(player, packet.blockPos);

        player.method_43496(result.message());
    }
}
