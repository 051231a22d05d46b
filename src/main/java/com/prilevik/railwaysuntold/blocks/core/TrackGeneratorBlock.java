package com.prilevik.railwaysuntold.blocks.core;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.placement.TrackExpansionOrchestrator;
import com.prilevik.railwaysuntold.worldgen.placement.TrackPlacementSavedData;
import com.prilevik.railwaysuntold.worldgen.placement.TrackPlacerRegistry;
import com.prilevik.railwaysuntold.worldgen.placement.placer.StartingTrainPlacer;
import com.prilevik.railwaysuntold.worldgen.village.VillageAssignmentTracker;
import com.prilevik.railwaysuntold.worldgen.village.VillageTargetingSavedData;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4970;

public class TrackGeneratorBlock extends class_2248 {

    private static RailwaysUntoldConfig getConfig() {
        return RailwaysUntoldConfig.getDefault();
    }

    public TrackGeneratorBlock(class_4970.class_2251 properties) {
        super(properties);
    }

    @Override
    public void method_9567(class_1937 level, class_2338 pos, class_2680 state,
                            @Nullable class_1309 placer, class_1799 stack) {
        if (level.method_8608()) return;

        class_3218 serverLevel = (class_3218) level;

        if (serverLevel.method_27983() != class_1937.field_25179) {
            serverLevel.method_8652(pos, class_2246.field_10124.method_9564(), 3);
            if (placer instanceof class_3222 player) {
                player.method_43496(
                        class_2561.method_43471("message.railwaysuntold.overworld_only"));
            }
            return;
        }

        class_2350 playerFacing = placer != null ? placer.method_5735() : class_2350.field_11043;
        class_2350 trackDirection = getTrackDirection(playerFacing);

        serverLevel.method_8503().execute(() ->
                initializeTrackNetwork(serverLevel, pos, trackDirection));
    }

    private class_2350 getTrackDirection(class_2350 playerFacing) {
        return switch (playerFacing) {
            case field_11034, field_11039 -> class_2350.field_11034;
            default -> class_2350.field_11043;
        };
    }

    private void initializeTrackNetwork(class_3218 level, class_2338 pos,
                                         class_2350 trackDirection) {
        level.method_8652(pos, class_2246.field_10124.method_9564(), 3);

        placeInitialTrack(level, pos, trackDirection);

        TrackPlacementSavedData savedData = TrackPlacementSavedData.get(level);
        TrackExpansionOrchestrator coordinator = TrackPlacerRegistry.get(level);
        VillageAssignmentTracker villageTracker =
                VillageTargetingSavedData.get(level).getAssignmentTracker();

        List<TrackExpansionHead> newHeads;
        if (coordinator != null) {
            newHeads = coordinator.getHeadManager().createNewStartingHeads(
                    pos, trackDirection, level, getConfig(), villageTracker);
        } else {
            if (!savedData.isInitiated()) {
                savedData.markInitiated(trackDirection);
            }
            coordinator = new TrackExpansionOrchestrator(
                    level, getConfig(), trackDirection, savedData, level.method_43126());
            coordinator.getHeadManager().initializeHeads(
                    pos, trackDirection, level, getConfig(), villageTracker);
            newHeads = coordinator.getHeadManager().getActiveHeads();
            TrackPlacerRegistry.register(level, coordinator);
        }

        coordinator.getHeadManager().saveState(savedData);

        for (TrackExpansionHead head : newHeads) {
            coordinator.triggerExpansion(head);
        }
    }

    private void placeInitialTrack(class_3218 level, class_2338 pos, class_2350 direction) {
        StartingTrainPlacer.placeInitialTrack(level, pos, direction);
    }
}
