package com.prilevik.railwaysuntold.contraption.interaction;

import com.mojang.datafixers.util.Either;
import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.prilevik.railwaysuntold.contraption.sleep.ContraptionSleepManager;
import com.prilevik.railwaysuntold.contraption.sleep.TrainBedRespawnTracker;

import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_2244;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2742;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3499;
import net.minecraft.class_3902;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interaction handler for beds on moving contraptions.
 * Allows players to sleep in beds that are part of trains.
 */
public class BedMovingInteraction extends MovingInteractionBehaviour {

    private static final Logger LOGGER = LoggerFactory.getLogger("RailwaysUntold/BedInteraction");

    @Override
    public boolean handlePlayerInteraction(class_1657 player, class_1268 activeHand,
                                            class_2338 localPos, AbstractContraptionEntity contraptionEntity) {
        LOGGER.info("[BED] handlePlayerInteraction called - localPos={}, clientSide={}, playerType={}",
            localPos, player.method_37908().method_8608(), player.getClass().getSimpleName());

        if (player.method_37908().method_8608()) {
            // Client side: report the interaction as handled
            return true;
        }

        if (!(player instanceof class_3222 serverPlayer)) {
            LOGGER.warn("[BED] Player is not ServerPlayer - returning false");
            return false;
        }

        // Get the bed block state from the contraption
        Contraption contraption = contraptionEntity.getContraption();
        class_3499.class_3501 info = contraption.getBlocks().get(localPos);

        if (info == null) {
            LOGGER.warn("[BED] No block info at localPos {} - returning false", localPos);
            return false;
        }

        class_2680 bedState = info.comp_1342();
        LOGGER.info("[BED] Block at localPos: {} (part={})",
            bedState.method_26204(),
            bedState.method_28498(class_2244.field_9967) ? bedState.method_11654(class_2244.field_9967) : "N/A");

        // Handle HEAD/FOOT - redirect FOOT to HEAD, then work with HEAD
        if (bedState.method_28498(class_2244.field_9967) && bedState.method_11654(class_2244.field_9967) != class_2742.field_12560) {
            // This is the FOOT part - find and use the HEAD part instead,
            // without modifying the actual contraption blocks
            class_2350 facing = bedState.method_11654(class_2244.field_11177);
            class_2338 headPos = localPos.method_10093(facing);
            class_3499.class_3501 headInfo = contraption.getBlocks().get(headPos);

            if (headInfo == null || !headInfo.comp_1342().method_28498(class_2244.field_9967) ||
                headInfo.comp_1342().method_11654(class_2244.field_9967) != class_2742.field_12560) {
                LOGGER.warn("[BED] Could not find HEAD part from FOOT at {} (facing={}) - returning false", localPos, facing);
                return false;
            }

            LOGGER.info("[BED] Redirected from FOOT to HEAD at {}", headPos);
            // Update our working position to the HEAD
            localPos = headPos;
            bedState = headInfo.comp_1342();
        }

        class_2350 bedFacing = bedState.method_11654(class_2244.field_11177);

        // Check if we can sleep in this dimension
        if (!player.method_37908().method_8597().comp_648()) {
            LOGGER.info("[BED] Dimension doesn't support beds");
            player.method_7353(
                class_2561.method_43471("block.minecraft.bed.not_safe"), true);
            return true;
        }

        // Check if we can sleep (night time or thundering)
        class_3218 serverLevel = serverPlayer.method_51469();
        boolean isNight = serverLevel.method_23886() || serverLevel.method_8546();

        if (!isNight) {
            LOGGER.info("[BED] Not night and not thundering - can't sleep");
            player.method_7353(
                class_2561.method_43471("block.minecraft.bed.no_sleep"), true);
            return true;
        }

        if (player.method_6113()) {
            LOGGER.info("[BED] Player already sleeping - ignoring");
            // Already sleeping
            return true;
        }

        // Get the global position of the bed
        class_243 globalBedVec = contraptionEntity.toGlobalVector(class_243.method_24955(localPos), 0);
        class_2338 globalBedPos = class_2338.method_49638(globalBedVec);

        LOGGER.info("[BED] Attempting sleep - localPos={}, globalBedPos={}, bedFacing={}", localPos, globalBedPos, bedFacing);

        // Register this player as sleeping on the contraption BEFORE calling startSleepInBed
        ContraptionSleepManager.startSleeping(serverPlayer, contraptionEntity, localPos, bedFacing);

        LOGGER.info("[BED] Registered in ContraptionSleepManager, calling startSleepInBed...");

        // Try to start sleeping - vanilla does the state setup here
        Either<class_1657.class_1658, class_3902> result;
        try {
            result = serverPlayer.method_7269(globalBedPos);
            LOGGER.info("[BED] startSleepInBed result: left(problem)={}, right(success)={}",
                result.left().orElse(null), result.right().isPresent());
        } catch (Exception e) {
            LOGGER.error("[BED] startSleepInBed threw exception!", e);
            ContraptionSleepManager.stopSleeping(serverPlayer);
            return true;
        }

        // Handle the result
        if (result.left().isPresent()) {
            LOGGER.warn("[BED] Sleep failed with problem: {}", result.left().get());
            // Failed - unregister
            ContraptionSleepManager.stopSleeping(serverPlayer);
            return true;
        }

        LOGGER.info("[BED] Sleep succeeded! isSleeping={}", serverPlayer.method_6113());

        // Set the respawn point at the bed
        serverPlayer.method_26284(serverPlayer.method_37908().method_27983(), globalBedPos, 0.0F, false, true);

        // Bind player to the train bed so they respawn on the train
        TrainBedRespawnTracker tracker = TrainBedRespawnTracker.get(serverLevel);
        if (tracker != null) {
            tracker.bindPlayerToTrainBed(serverPlayer, contraptionEntity, localPos);
        }

        return true;
    }
}
