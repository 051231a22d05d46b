package com.prilevik.railwaysuntold.safetyzone.network;

import com.prilevik.railwaysuntold.network.ModNetworking;
import com.prilevik.railwaysuntold.safetyzone.data.SafetyZoneSavedData;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public class SaveSafetyZonePacket {
    private final String name;
    private final class_2338 corner1;
    private final class_2338 corner2;

    public SaveSafetyZonePacket(String name, class_2338 corner1, class_2338 corner2) {
        this.name = name;
        this.corner1 = corner1;
        this.corner2 = corner2;
    }

    public String getName() {
        return name;
    }

    public class_2338 getCorner1() {
        return corner1;
    }

    public class_2338 getCorner2() {
        return corner2;
    }

    public static void encode(SaveSafetyZonePacket packet, class_2540 buf) {
        buf.method_10814(packet.name);
        buf.method_10807(packet.corner1);
        buf.method_10807(packet.corner2);
    }

    public static SaveSafetyZonePacket decode(class_2540 buf) {
        return new SaveSafetyZonePacket(
                buf.method_19772(),
                buf.method_10811(),
                buf.method_10811()
        );
    }

    public static void handle(class_3222 player, SaveSafetyZonePacket packet) {
        if (packet.corner1.equals(packet.corner2)) {
            player.method_43496(class_2561.method_43471("gui.railwaysuntold.safety_zone.invalid_zone"));
            return;
        }

        class_3218 level = player.method_51469();
        SafetyZoneSavedData savedData = SafetyZoneSavedData.get(level);
        savedData.addZone(packet.name, packet.corner1, packet.corner2);

        player.method_43496(class_2561.method_43469("gui.railwaysuntold.safety_zone.saved", packet.name));

        SyncSafetyZonesPacket syncPacket = SyncSafetyZonesPacket.fromSavedData(level);
        for (class_3222 p : level.method_18456()) {
            ModNetworking.sendSyncSafetyZonesToPlayer(p, syncPacket);
        }
    }
}
