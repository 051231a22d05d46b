package com.prilevik.railwaysuntold.contraption.sleep;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2350;

/**
 * Tracks players sleeping in beds on contraptions, along with pending wake-up requests.
 */
public class ContraptionSleepManager {

    public record ContraptionSleepData(
            AbstractContraptionEntity contraptionEntity,
            class_2338 localBedPos,
            class_2350 bedFacing
    ) {}

    private static final Map<UUID, ContraptionSleepData> sleepingPlayers = new ConcurrentHashMap<>();
    private static final Set<UUID> wakeUpRequests = ConcurrentHashMap.newKeySet();

    public static void startSleeping(class_1657 player, AbstractContraptionEntity entity, class_2338 localBedPos, class_2350 facing) {
        sleepingPlayers.put(player.method_5667(), new ContraptionSleepData(entity, localBedPos, facing));
    }

    public static void stopSleeping(class_1309 entity) {
        sleepingPlayers.remove(entity.method_5667());
        wakeUpRequests.remove(entity.method_5667());
    }

    public static boolean isSleepingOnContraption(class_1309 entity) {
        return sleepingPlayers.containsKey(entity.method_5667());
    }

    public static ContraptionSleepData getSleepData(UUID playerId) {
        return sleepingPlayers.get(playerId);
    }

    public static void requestWakeUp(UUID playerId) {
        wakeUpRequests.add(playerId);
    }

    public static boolean shouldWakeUp(UUID playerId) {
        return wakeUpRequests.contains(playerId);
    }

    public static void forEachSleeping(BiConsumer<UUID, ContraptionSleepData> action) {
        sleepingPlayers.forEach(action);
    }

    public static void clear() {
        sleepingPlayers.clear();
        wakeUpRequests.clear();
    }
}
