/*
 * A one-shot trigger block. Placing it in the overworld removes it, lays an initial track at that
 * spot, and starts track expansion from new heads. Anywhere else, it is replaced with air and the
 * placing player is told it works only in the overworld. If the level already has a registered
 * orchestrator, new starting heads are added to it. Otherwise an orchestrator is built, given its
 * initial heads and registered, with the saved data marked initiated first if needed. Head state
 * is saved before expansion is triggered for each new head.
 */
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

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Block;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class TrackGeneratorBlock extends Block {

    private static RailwaysUntoldConfig getConfig() {
        return RailwaysUntoldConfig.getDefault();
    }

    public TrackGeneratorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        // Returning early on the client is what makes the ServerLevel cast below valid.
        if (level.isClientSide()) return;

        ServerLevel serverLevel = (ServerLevel) level;

        if (serverLevel.dimension() != Level.OVERWORLD) {
            serverLevel.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            if (placer instanceof ServerPlayer player) {
                player.sendSystemMessage(
                        Component.translatable("message.railwaysuntold.overworld_only"));
            }
            return;
        }

        // With no placing entity, the facing defaults to north.
        Direction playerFacing = placer != null ? placer.getDirection() : Direction.NORTH;
        Direction trackDirection = getTrackDirection(playerFacing);

        serverLevel.getServer().execute(() ->
                initializeTrackNetwork(serverLevel, pos, trackDirection));
    }

    /**
     * Reduces facing to one of two axes. East or west gives EAST, anything else gives NORTH. For
     * example, a player facing WEST gets an EAST track and one facing SOUTH gets a NORTH track.
     */
    private Direction getTrackDirection(Direction playerFacing) {
        return switch (playerFacing) {
            case EAST, WEST -> Direction.EAST;
            default -> Direction.NORTH;
        };
    }

    private void initializeTrackNetwork(ServerLevel level, BlockPos pos,
                                         Direction trackDirection) {
        // The generator itself does not stay. Its position becomes air before the initial track is
        // placed there.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);

        placeInitialTrack(level, pos, trackDirection);

        TrackPlacementSavedData savedData = TrackPlacementSavedData.get(level);
        TrackExpansionOrchestrator orchestrator = TrackPlacerRegistry.get(level);
        VillageAssignmentTracker villageTracker =
                VillageTargetingSavedData.get(level).getAssignmentTracker();

        List<TrackExpansionHead> newHeads;
        if (orchestrator != null) {
            newHeads = orchestrator.getHeadManager().createNewStartingHeads(
                    pos, trackDirection, level, getConfig(), villageTracker);
        } else {
            // Only the first initialisation records a direction. Later calls leave the stored
            // direction as it is.
            if (!savedData.isInitiated()) {
                savedData.markInitiated(trackDirection);
            }
            orchestrator = new TrackExpansionOrchestrator(
                    level, getConfig(), trackDirection, savedData, level.getSharedSpawnPos());
            orchestrator.getHeadManager().initializeHeads(
                    pos, trackDirection, level, getConfig(), villageTracker);
            newHeads = orchestrator.getHeadManager().getActiveHeads();
            // Registering it sends the next generator placed in this level down the branch above,
            // where it adds heads to the same orchestrator.
            TrackPlacerRegistry.register(level, orchestrator);
        }

        orchestrator.getHeadManager().saveState(savedData);

        // Each head in the list gets its own expansion trigger. In the existing-orchestrator
        // branch that list holds only the newly created heads.
        for (TrackExpansionHead head : newHeads) {
            orchestrator.triggerExpansion(head);
        }
    }

    private void placeInitialTrack(ServerLevel level, BlockPos pos, Direction direction) {
        StartingTrainPlacer.placeInitialTrack(level, pos, direction);
    }
}
