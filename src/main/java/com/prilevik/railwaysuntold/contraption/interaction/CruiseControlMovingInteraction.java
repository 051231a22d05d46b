package com.prilevik.railwaysuntold.contraption.interaction;

import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsInteractionBehaviour;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.prilevik.railwaysuntold.blocks.core.CruiseControlRemoteItem;
import com.prilevik.railwaysuntold.blocks.gui.CruiseControlMenu;
import com.prilevik.railwaysuntold.contraption.CruiseControlManager;

import dev.architectury.registry.menu.MenuRegistry;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3499;
import net.minecraft.class_747;

/**
 * Custom moving interaction for Cruise Control blocks on trains.
 * - Right-click with a cruise control remote: links the remote to the train
 * - Sneak+right-click: opens config GUI for speed/mode (opened on the server)
 * - Right-click (Auto mode): server toggles cruise control for the train
 * - Right-click (Manual mode): delegates to Create's default control behavior
 */
public class CruiseControlMovingInteraction extends MovingInteractionBehaviour {

    // Delegate for manual mode — reuses Create's default console/lectern/controls behavior
    private final ControlsInteractionBehaviour defaultControls = new ControlsInteractionBehaviour();

    // Client-side mode cache.
    // Key is "entityId:packedLocalPos".
    private static final Map<String, Boolean> clientModeCache = new ConcurrentHashMap<>();

    /** Stores the manual mode of a block on the client so interactions can read it. */
    public static void setClientManualMode(int entityId, class_2338 pos, boolean manualMode) {
        clientModeCache.put(entityId + ":" + pos.method_10063(), manualMode);
    }

    /**
     * Returns whether this block is currently in manual mode, checked on the client.
     * First looks in the client-side cache, then falls back to reading the
     * contraption's block NBT.
     */
    private boolean isManualModeClient(AbstractContraptionEntity entity, class_2338 localPos) {
        Boolean cached = clientModeCache.get(entity.method_5628() + ":" + localPos.method_10063());
        if (cached != null) return cached;
        return isManualModeFromContraptionNBT(entity, localPos);
    }

    @Override
    public boolean handlePlayerInteraction(class_1657 player, class_1268 activeHand,
                                           class_2338 localPos, AbstractContraptionEntity contraptionEntity) {
        class_1799 heldItem = player.method_5998(activeHand);

        // Remote in hand (not sneaking): link to train (intercept BEFORE sneak check)
        if (!player.method_5715() && heldItem.method_7909() instanceof CruiseControlRemoteItem) {
            if (!player.method_37908().method_8608() && contraptionEntity instanceof CarriageContraptionEntity cce) {
                CruiseControlRemoteItem.linkToTrain(heldItem, cce.trainId, localPos);
                if (player instanceof class_3222 sp) {
                    sp.method_7353(class_2561.method_43471(
                            "message.railwaysuntold.cruise_control_remote.linked"), true);
                }
            }
            return true;
        }

        if (player.method_5715()) {
            // Open config GUI — opened on the server only
            if (player.method_37908().method_8608()) return true;

            // Read speed and mode from contraption block NBT
            if (!(player instanceof class_3222 serverPlayer)) return false;
            float configuredSpeed = getSpeedFromContraptionNBT(contraptionEntity, localPos);
            boolean manualMode = isManualModeFromContraptionNBT(contraptionEntity, localPos);
            int entityId = contraptionEntity.method_5628();
            MenuRegistry.openExtendedMenu(serverPlayer,
                    new class_747((containerId, inv, p) ->
                            new CruiseControlMenu(containerId, inv, localPos, configuredSpeed, entityId, manualMode),
                            class_2561.method_43471("block.railwaysuntold.cruise_control")),
                    buf -> {
                        buf.method_10807(localPos);
                        buf.writeFloat(configuredSpeed);
                        buf.writeInt(entityId);
                        buf.writeBoolean(manualMode);
                        buf.writeBoolean(false);
                        buf.writeBoolean(false);
                    });
            return true;
        }

        // Determine manual mode.
        if (player.method_37908().method_8608()) {
            // Client: handle locally in manual mode, otherwise consume the interaction.
            if (isManualModeClient(contraptionEntity, localPos)) {
                return defaultControls.handlePlayerInteraction(player, activeHand, localPos, contraptionEntity);
            }
            return true;
        }

        // Server: read mode from contraption block NBT
        boolean manualMode = isManualModeFromContraptionNBT(contraptionEntity, localPos);

        // Manual mode: let Create's default behavior handle console/lectern interaction
        if (manualMode) {
            return defaultControls.handlePlayerInteraction(player, activeHand, localPos, contraptionEntity);
        }

        // Auto mode: toggle Manager directly (server-authoritative)
        if (player instanceof class_3222 serverPlayer) {
            if (contraptionEntity instanceof CarriageContraptionEntity carriageEntity) {
                float configuredSpeed = getSpeedFromContraptionNBT(contraptionEntity, localPos);
                startTrainStatic(carriageEntity, serverPlayer, configuredSpeed);
                return true;
            } else {
                player.method_7353(class_2561.method_43471(
                        "message.railwaysuntold.cruise_control.not_train"), true);
                return false;
            }
        }
        return false;
    }

    /**
     * Reads the configured speed directly from the contraption block NBT.
     */
    private float getSpeedFromContraptionNBT(AbstractContraptionEntity contraptionEntity, class_2338 localPos) {
        Contraption contraption = contraptionEntity.getContraption();
        if (contraption == null) return 0f;
        class_3499.class_3501 info = contraption.getBlocks().get(localPos);
        if (info != null && info.comp_1343() != null) {
            return info.comp_1343().method_10583("ConfiguredSpeed");
        }
        return 0f;
    }

    /**
     * Reads the ManualMode flag directly from the contraption block NBT.
     */
    private boolean isManualModeFromContraptionNBT(AbstractContraptionEntity contraptionEntity, class_2338 localPos) {
        Contraption contraption = contraptionEntity.getContraption();
        if (contraption == null) return false;
        class_3499.class_3501 info = contraption.getBlocks().get(localPos);
        if (info != null && info.comp_1343() != null) {
            return info.comp_1343().method_10577("ManualMode");
        }
        return false;
    }

    /**
     * Starts or stops cruise control for the carriage's train. Called server-side.
     */
    public static void startTrainStatic(CarriageContraptionEntity carriageEntity, class_3222 player, float throttle) {
        if (throttle == 0) {
            player.method_7353(class_2561.method_43471(
                    "message.railwaysuntold.cruise_control.speed_zero"), true);
            return;
        }

        Train train = carriageEntity.getCarriage() != null ? carriageEntity.getCarriage().train : null;
        if (train == null) {
            player.method_7353(class_2561.method_43471(
                    "message.railwaysuntold.cruise_control.no_train"), true);
            return;
        }

        // If cruise control is already engaged for this train, toggle it off instead of re-engaging.
        if (CruiseControlManager.isEngaged(train.id)) {
            CruiseControlManager.disengage(train.id);
            train.targetSpeed = 0;
            CruiseControlRemoteItem.updateRemoteActiveState(player, train.id, false);
            player.method_7353(class_2561.method_43471(
                    "message.railwaysuntold.cruise_control.stopped"), true);
            return;
        }

        double cruiseSpeed = train.maxSpeed() * throttle;
        train.throttle = Math.abs(throttle);
        if (train.currentStation != null) {
            train.leaveStation();
        }
        CruiseControlManager.engage(train, cruiseSpeed);
        CruiseControlRemoteItem.updateRemoteActiveState(player, train.id, true);
        registerStopWhenOffTrainIfNeeded(player, train);
        int percent = Math.round(throttle * 100);
        player.method_7353(class_2561.method_43469(
                "message.railwaysuntold.cruise_control.started", percent), true);
    }

    /**
     * Checks if the player has any remote linked to this train with stopWhenOffTrain enabled,
     * and if so registers it with the cruise control manager.
     */
    private static void registerStopWhenOffTrainIfNeeded(class_3222 player, Train train) {
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 slot = player.method_31548().method_5438(i);
            if (!(slot.method_7909() instanceof CruiseControlRemoteItem)) continue;
            if (!"train".equals(CruiseControlRemoteItem.getLinkType(slot))) continue;
            UUID remoteTrainId = CruiseControlRemoteItem.getTrainId(slot);
            if (remoteTrainId != null
                    && remoteTrainId.equals(train.id)
                    && CruiseControlRemoteItem.isStopWhenOffTrain(slot)) {
                CruiseControlManager.registerStopWhenOffTrain(train.id, player.method_5667());
                return;
            }
        }
    }
}
