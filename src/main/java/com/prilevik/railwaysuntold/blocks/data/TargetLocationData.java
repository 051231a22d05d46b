package com.prilevik.railwaysuntold.blocks.data;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.class_2338;

public class TargetLocationData {
    private static final Map<UUID, class_2338> playerTargets = new ConcurrentHashMap<>();

    public static void setTarget(UUID playerUUID, class_2338 pos) {
        playerTargets.put(playerUUID, pos);
    }

    @Nullable
    public static class_2338 getTarget(UUID playerUUID) {
        return playerTargets.get(playerUUID);
    }

    public static void clearTarget(UUID playerUUID) {
        playerTargets.remove(playerUUID);
    }

    public static void clearAll() {
        playerTargets.clear();
    }
}
