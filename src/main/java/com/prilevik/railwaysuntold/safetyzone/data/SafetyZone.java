package com.prilevik.railwaysuntold.safetyzone.data;

import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2487;

public class SafetyZone {
    private final UUID zoneId;
    private final String name;
    private final class_2338 minCorner;
    private final class_2338 maxCorner;
    private boolean visible;

    public SafetyZone(UUID zoneId, String name, class_2338 corner1, class_2338 corner2, boolean visible) {
        this.zoneId = zoneId;
        this.name = name;

        this.minCorner = new class_2338(
                Math.min(corner1.method_10263(), corner2.method_10263()),
                Math.min(corner1.method_10264(), corner2.method_10264()),
                Math.min(corner1.method_10260(), corner2.method_10260())
        );

        this.maxCorner = new class_2338(
                Math.max(corner1.method_10263(), corner2.method_10263()),
                Math.max(corner1.method_10264(), corner2.method_10264()),
                Math.max(corner1.method_10260(), corner2.method_10260())
        );
        this.visible = visible;
    }

    public static SafetyZone fromNbt(class_2487 tag) {
        UUID zoneId = tag.method_25926("zoneId");
        String name = tag.method_10558("name");
        class_2338 minCorner = new class_2338(
                tag.method_10550("minX"),
                tag.method_10550("minY"),
                tag.method_10550("minZ")
        );
        class_2338 maxCorner = new class_2338(
                tag.method_10550("maxX"),
                tag.method_10550("maxY"),
                tag.method_10550("maxZ")
        );
        boolean visible = tag.method_10577("visible");

        return new SafetyZone(zoneId, name, minCorner, maxCorner, visible);
    }

    public class_2487 toNbt() {
        class_2487 tag = new class_2487();
        tag.method_25927("zoneId", zoneId);
        tag.method_10582("name", name);
        tag.method_10569("minX", minCorner.method_10263());
        tag.method_10569("minY", minCorner.method_10264());
        tag.method_10569("minZ", minCorner.method_10260());
        tag.method_10569("maxX", maxCorner.method_10263());
        tag.method_10569("maxY", maxCorner.method_10264());
        tag.method_10569("maxZ", maxCorner.method_10260());
        tag.method_10556("visible", visible);
        return tag;
    }

    public static boolean containsPosition(class_2338 pos, class_2338 minCorner, class_2338 maxCorner) {
        return pos.method_10263() >= minCorner.method_10263() && pos.method_10263() <= maxCorner.method_10263() &&
               pos.method_10264() >= minCorner.method_10264() && pos.method_10264() <= maxCorner.method_10264() &&
               pos.method_10260() >= minCorner.method_10260() && pos.method_10260() <= maxCorner.method_10260();
    }

    public UUID getZoneId() {
        return zoneId;
    }

    public String getName() {
        return name;
    }

    public class_2338 getMinCorner() {
        return minCorner;
    }

    public class_2338 getMaxCorner() {
        return maxCorner;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
