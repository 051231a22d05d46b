/*
 * Keeps at most one target block position per player UUID in a static concurrent map shared by
 * every caller. setTarget replaces any earlier target, getTarget returns null when none is stored,
 * and entries live only in memory.
 */
package com.prilevik.railwaysuntold.blocks.data;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

public class TargetLocationData {
    private static final Map<UUID, BlockPos> playerTargets = new ConcurrentHashMap<>();

    public static void setTarget(UUID playerUUID, BlockPos pos) {
        playerTargets.put(playerUUID, pos);
    }

    @Nullable
    public static BlockPos getTarget(UUID playerUUID) {
        return playerTargets.get(playerUUID);
    }

    public static void clearTarget(UUID playerUUID) {
        playerTargets.remove(playerUUID);
    }

    public static void clearAll() {
        playerTargets.clear();
    }
}
