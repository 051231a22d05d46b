/*
 * Turns a placed track location connector block into the start of a track expansion toward the
 * player's stored target position. The checks run in order: overworld only, a stored target, then
 * the player within 8 blocks of the block centre and the block being a connector. Any failure
 * returns a failed result with a message before the world is touched. On success it removes the
 * block, places initial track on the chosen axis, gets or creates the level's
 * TrackExpansionOrchestrator, creates and saves a targeted head, triggers expansion and clears the
 * player's target.
 */
package com.prilevik.railwaysuntold.blocks.network;

import com.prilevik.railwaysuntold.blocks.core.TrackLocationConnectorBlock;
import com.prilevik.railwaysuntold.blocks.data.TargetLocationData;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.placement.TrackExpansionOrchestrator;
import com.prilevik.railwaysuntold.worldgen.placement.TrackPlacementSavedData;
import com.prilevik.railwaysuntold.worldgen.placement.TrackPlacerRegistry;
import com.prilevik.railwaysuntold.worldgen.placement.placer.StartingTrainPlacer;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class LocationConnectorInitializer {

    private static RailwaysUntoldConfig getConfig() {
        return RailwaysUntoldConfig.getDefault();
    }

    /**
     * head is null on failure and holds the created head on success.
     */
    public record InitializationResult(
        boolean success,
        Component message,
        TrackExpansionHead head
    ) {
        public static InitializationResult failure(Component message) {
            return new InitializationResult(false, message, null);
        }

        public static InitializationResult success(Component message, TrackExpansionHead head) {
            return new InitializationResult(true, message, head);
        }
    }

    public static InitializationResult initialize(ServerPlayer player, BlockPos blockPos) {
        ServerLevel level = player.serverLevel();

        if (level.dimension() != Level.OVERWORLD) {
            return InitializationResult.failure(
                Component.translatable("message.railwaysuntold.overworld_only")
            );
        }

        BlockPos targetPos = TargetLocationData.getTarget(player.getUUID());
        if (targetPos == null) {
            return InitializationResult.failure(
                Component.translatable("message.railwaysuntold.no_target")
            );
        }

        // The distance is compared squared, so 64 means 8 blocks. A player 9 blocks away gives 81
        // > 64 and fails.
        if (player.position().distanceToSqr(Vec3.atCenterOf(blockPos)) > 64.0
                || !(level.getBlockState(blockPos).getBlock() instanceof TrackLocationConnectorBlock)) {
            return InitializationResult.failure(
                Component.translatable("message.railwaysuntold.connector_not_found")
            );
        }

        Direction trackDirection = calculateTrackDirection(blockPos, targetPos);

        // The connector is replaced with air before the initial track is placed at the same
        // position.
        level.setBlock(blockPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);

        StartingTrainPlacer.placeInitialTrack(level, blockPos, trackDirection);

        TrackPlacementSavedData savedData = TrackPlacementSavedData.get(level);

        TrackExpansionOrchestrator orchestrator = TrackPlacerRegistry.get(level);
        if (orchestrator == null) {
            // The saved data is marked initiated only the first time, with this connector's
            // direction.
            if (!savedData.isInitiated()) {
                savedData.markInitiated(trackDirection);
            }
            // A new orchestrator is built and registered only when none exists for this level. It
            // uses the default config, this direction, the saved data and the level's shared spawn
            // position.
            orchestrator = new TrackExpansionOrchestrator(level, getConfig(), trackDirection, savedData, level.getSharedSpawnPos());
            TrackPlacerRegistry.register(level, orchestrator);
        }

        TrackExpansionHead head = orchestrator.getHeadManager().createTargetedHead(
            blockPos, targetPos, trackDirection, level);

        // The head state is saved before expansion is triggered.
        orchestrator.getHeadManager().saveState(savedData);

        orchestrator.triggerExpansion(head);

        // The target is cleared only on success, so a failed attempt keeps it for another try.
        TargetLocationData.clearTarget(player.getUUID());

        Component successMessage = Component.translatable("message.railwaysuntold.head_created",
            head.getHeadNumber(),
            targetPos.getX(), targetPos.getY(), targetPos.getZ()
        );

        return InitializationResult.success(successMessage, head);
    }

    // Picks the track axis along which the target is farther away
    private static Direction calculateTrackDirection(BlockPos from, BlockPos to) {
        int dx = to.getX() - from.getX();
        int dz = to.getZ() - from.getZ();

        // Ties go to EAST. For example, dx=-10 and dz=4 gives EAST, because only the axis counts,
        // while dx=3 and dz=-7 gives NORTH.
        if (Math.abs(dx) >= Math.abs(dz)) {
            return Direction.EAST;
        } else {
            return Direction.NORTH;
        }
    }
}
