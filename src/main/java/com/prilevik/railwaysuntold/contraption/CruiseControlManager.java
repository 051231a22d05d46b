/*
 * Holds cruise state in two concurrent maps keyed by train id and applies it each time tick is
 * called. engage stores a speed, and tick looks each train up in Create's railway manager, sets
 * its target speed under manual control and steps it toward that speed, dropping entries whose
 * train no longer exists. A second map links a train to a player: once that player is gone or
 * strays from the carriages, the train's cruise ends and its target speed becomes zero. disengage
 * and clearAll empty both maps together.
 */
package com.prilevik.railwaysuntold.contraption;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.prilevik.railwaysuntold.blocks.core.CruiseControlRemoteItem;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.AABB;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.MinecraftServer;

/**
 * Manages active cruise control sessions and ticks trains each server tick
 * to maintain the desired cruise speed.
 *
 * Uses train.targetSpeed + approachTargetSpeed() and lets Create's train physics handle movement.
 */
public class CruiseControlManager {

    /**
     * Train id to requested cruise speed. A train counts as engaged exactly when it has a key
     * here.
     */
    private static final Map<UUID, Double> activeCruises = new ConcurrentHashMap<>();
    /**
     * Train id to the player whose leaving the train ends that train's cruise. An entry with no
     * matching cruise is dropped on the next tick.
     */
    private static final Map<UUID, UUID> stopWhenOffTrainTracking = new ConcurrentHashMap<>();

    public static void engage(Train train, double cruiseSpeed) {
        // Replaces any earlier speed for the same train, so engaging twice just updates the speed.
        activeCruises.put(train.id, cruiseSpeed);
    }

    public static void disengage(UUID trainId) {
        activeCruises.remove(trainId);
        stopWhenOffTrainTracking.remove(trainId);
    }

    public static boolean isEngaged(UUID trainId) {
        return activeCruises.containsKey(trainId);
    }

    public static void registerStopWhenOffTrain(UUID trainId, UUID playerUUID) {
        stopWhenOffTrainTracking.put(trainId, playerUUID);
    }

    public static void unregisterStopWhenOffTrain(UUID trainId) {
        stopWhenOffTrainTracking.remove(trainId);
    }

    public static void clearAll() {
        activeCruises.clear();
        stopWhenOffTrainTracking.clear();
    }

    public static void tick(MinecraftServer server) {
        // Returns before touching either map when the railway manager or its train table is not
        // ready, so entries survive until a later tick.
        if (Create.RAILWAYS == null || Create.RAILWAYS.trains == null) return;

        // Removal goes through the iterator so that entries for vanished trains can be dropped
        // while looping.
        var iterator = activeCruises.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            UUID trainId = entry.getKey();
            double cruiseSpeed = entry.getValue();

            Train train = Create.RAILWAYS.trains.get(trainId);
            if (train == null) {
                iterator.remove();
                stopWhenOffTrainTracking.remove(trainId);
                continue;
            }

            // Drive the train via targetSpeed under manual control;
            // approachTargetSpeed() gradually accelerates/decelerates toward it.
            train.targetSpeed = cruiseSpeed;
            // The speed is written again on every tick, so a change made elsewhere to targetSpeed
            // is overwritten while cruise stays engaged.
            train.manualTick = true;
            train.approachTargetSpeed(1f);
        }

        // Runs after speeds are set, so a train whose cruise ends here has still been driven this
        // tick before its target speed is zeroed.
        if (!stopWhenOffTrainTracking.isEmpty()) {
            tickStopWhenOffTrain(server);
        }
    }

    private static void tickStopWhenOffTrain(MinecraftServer server) {
        var iterator = stopWhenOffTrainTracking.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            UUID trainId = entry.getKey();
            UUID playerUUID = entry.getValue();

            // Drops a tracking entry that was registered without an engaged cruise, or that
            // outlived one.
            if (!activeCruises.containsKey(trainId)) {
                iterator.remove();
                continue;
            }

            Train train = Create.RAILWAYS.trains.get(trainId);
            if (train == null) {
                iterator.remove();
                activeCruises.remove(trainId);
                continue;
            }

            ServerPlayer player = server.getPlayerList().getPlayer(playerUUID);
            // A player missing from the player list ends the cruise and zeroes the target speed,
            // with no remote update or message, since there is no player to send them to.
            if (player == null) {
                iterator.remove();
                activeCruises.remove(trainId);
                train.targetSpeed = 0;
                continue;
            }

            if (!isPlayerOnTrain(player, train)) {
                iterator.remove();
                activeCruises.remove(trainId);
                train.targetSpeed = 0;
                // Marks this player's remote for the train inactive, then shows the off-train
                // notice in the action bar.
                CruiseControlRemoteItem.updateRemoteActiveState(player, trainId, false);
                player.displayClientMessage(
                    Component.translatable("message.railwaysuntold.cruise_control_remote.off_train"),
                    true
                );
            }
        }
    }

    /**
     * A player counts as aboard if their position lies inside any carriage entity's box grown by 2
     * blocks on every side. Carriages with no available entity are skipped. Example: a box
     * spanning x 10 to 14 grows to 8 to 16, so x 15.5 is aboard and 16.5 is not.
     */
    private static boolean isPlayerOnTrain(ServerPlayer player, Train train) {
        for (Carriage carriage : train.carriages) {
            CarriageContraptionEntity entity = carriage.anyAvailableEntity();
            if (entity == null) continue;
            AABB bounds = entity.getBoundingBox();
            AABB expanded = bounds.inflate(2.0);
            if (expanded.contains(player.position())) return true;
        }
        return false;
    }
}
