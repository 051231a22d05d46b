/*
 * Keeps a static record of which players are asleep in beds carried on contraptions, and which
 * players have a pending wake-up request. startSleeping stores the contraption entity, local bed
 * position and facing under the player's UUID. stopSleeping clears both the sleep record and any
 * wake-up request for that UUID. Both collections are concurrent, so calls from different threads
 * do not corrupt them.
 */
package com.prilevik.railwaysuntold.contraption.sleep;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Tracks players sleeping in beds on contraptions, along with pending wake-up requests.
 */
public class ContraptionSleepManager {

    public record ContraptionSleepData(
            AbstractContraptionEntity contraptionEntity,
            BlockPos localBedPos,
            Direction bedFacing
    ) {}

    private static final Map<UUID, ContraptionSleepData> sleepingPlayers = new ConcurrentHashMap<>();
    /**
     * Holds UUIDs only, and a request stays until stopSleeping or clear removes it, so
     * shouldWakeUp keeps returning true after the first check.
     */
    private static final Set<UUID> wakeUpRequests = ConcurrentHashMap.newKeySet();

    public static void startSleeping(Player player, AbstractContraptionEntity entity, BlockPos localBedPos, Direction facing) {
        sleepingPlayers.put(player.getUUID(), new ContraptionSleepData(entity, localBedPos, facing));
    }

    public static void stopSleeping(LivingEntity entity) {
        sleepingPlayers.remove(entity.getUUID());
        wakeUpRequests.remove(entity.getUUID());
    }

    public static boolean isSleepingOnContraption(LivingEntity entity) {
        return sleepingPlayers.containsKey(entity.getUUID());
    }

    public static ContraptionSleepData getSleepData(UUID playerId) {
        return sleepingPlayers.get(playerId);
    }

    /**
     * Does not check whether the player is asleep; a request for an awake player still sits here
     * until removed.
     */
    public static void requestWakeUp(UUID playerId) {
        wakeUpRequests.add(playerId);
    }

    public static boolean shouldWakeUp(UUID playerId) {
        return wakeUpRequests.contains(playerId);
    }

    /**
     * Walks the live concurrent map, so entries added or removed during the walk may or may not be
     * seen, and no ConcurrentModificationException is thrown.
     */
    public static void forEachSleeping(BiConsumer<UUID, ContraptionSleepData> action) {
        sleepingPlayers.forEach(action);
    }

    public static void clear() {
        sleepingPlayers.clear();
        wakeUpRequests.clear();
    }
}
