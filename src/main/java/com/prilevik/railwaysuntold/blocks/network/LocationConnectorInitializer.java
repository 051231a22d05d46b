package com.prilevik.railwaysuntold.blocks.network;

import com.prilevik.railwaysuntold.blocks.core.TrackLocationConnectorBlock;
import com.prilevik.railwaysuntold.blocks.data.TargetLocationData;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.placement.TrackExpansionOrchestrator;
import com.prilevik.railwaysuntold.worldgen.placement.TrackPlacementSavedData;
import com.prilevik.railwaysuntold.worldgen.placement.TrackPlacerRegistry;
import com.prilevik.railwaysuntold.worldgen.placement.placer.StartingTrainPlacer;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public class LocationConnectorInitializer {

    private static RailwaysUntoldConfig getConfig() {
        return RailwaysUntoldConfig.getDefault();
    }

    public record InitializationResult(
        boolean success,
        class_2561 message,
        TrackExpansionHead head
    ) {
        public static InitializationResult failure(class_2561 message) {
            return new InitializationResult(false, message, null);
        }

        public static InitializationResult success(class_2561 message, TrackExpansionHead head) {
            return new InitializationResult(true, message, head);
        }
    }

    public static InitializationResult initialize(class_3222 player, class_2338 blockPos) {
        class_3218 level = player.method_51469();

        if (level.method_27983() != class_1937.field_25179) {
            return InitializationResult.failure(
                class_2561.method_43471("message.railwaysuntold.overworld_only")
            );
        }

        class_2338 targetPos = TargetLocationData.getTarget(player.method_5667());
        if (targetPos == null) {
            return InitializationResult.failure(
                class_2561.method_43471("message.railwaysuntold.no_target")
            );
        }

        if (!(level.method_8320(blockPos).method_26204() instanceof TrackLocationConnectorBlock)) {
            return InitializationResult.failure(
                class_2561.method_43471("message.railwaysuntold.connector_not_found")
            );
        }

        class_2350 trackDirection = calculateTrackDirection(blockPos, targetPos);

        level.method_8652(blockPos, class_2246.field_10124.method_9564(), 3);

        StartingTrainPlacer.placeInitialTrack(level, blockPos, trackDirection);

        TrackPlacementSavedData savedData = TrackPlacementSavedData.get(level);

        TrackExpansionOrchestrator coordinator = TrackPlacerRegistry.get(level);
        if (coordinator == null) {
            if (!savedData.isInitiated()) {
                savedData.markInitiated(trackDirection);
            }
            coordinator = new TrackExpansionOrchestrator(level, getConfig(), trackDirection, savedData, level.method_43126());
            TrackPlacerRegistry.register(level, coordinator);
        }

        TrackExpansionHead head = coordinator.getHeadManager().createTargetedHead(
            blockPos, targetPos, trackDirection, level);

        coordinator.getHeadManager().saveState(savedData);

        coordinator.triggerExpansion(head);

        TargetLocationData.clearTarget(player.method_5667());

        class_2561 successMessage = class_2561.method_43469("message.railwaysuntold.head_created",
            head.getHeadNumber(),
            targetPos.method_10263(), targetPos.method_10264(), targetPos.method_10260()
        );

        return InitializationResult.success(successMessage, head);
    }

    // Picks the track axis along which the target is farther away
    private static class_2350 calculateTrackDirection(class_2338 from, class_2338 to) {
        int dx = to.method_10263() - from.method_10263();
        int dz = to.method_10260() - from.method_10260();

        if (Math.abs(dx) >= Math.abs(dz)) {
            return class_2350.field_11034;
        } else {
            return class_2350.field_11043;
        }
    }
}
