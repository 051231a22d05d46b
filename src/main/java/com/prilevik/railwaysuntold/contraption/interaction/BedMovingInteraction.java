package com.prilevik.railwaysuntold.contraption.interaction;

import com.mojang.datafixers.util.Either;
import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.prilevik.railwaysuntold.contraption.sleep.ContraptionSleepManager;
import com.prilevik.railwaysuntold.contraption.sleep.TrainBedRespawnTracker;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.util.Unit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interaction handler for beds on moving contraptions.
 * Allows players to sleep in beds that are part of trains.
 */
public class BedMovingInteraction extends MovingInteractionBehaviour {

    private static final Logger LOGGER = LoggerFactory.getLogger("RailwaysUntold/BedInteraction");

    /**
     * Returns false only when the bed cannot be resolved. Checks that refuse sleep show a message
     * and still return true, so the click counts as handled.
     */
    @Override
    public boolean handlePlayerInteraction(Player player, InteractionHand activeHand,
                                            BlockPos localPos, AbstractContraptionEntity contraptionEntity) {
        LOGGER.info("[BED] handlePlayerInteraction called - localPos={}, clientSide={}, playerType={}",
            localPos, player.level().isClientSide(), player.getClass().getSimpleName());

        if (player.level().isClientSide()) {
            // Client side: report the interaction as handled
            return true;
        }

        if (!(player instanceof ServerPlayer serverPlayer)) {
            LOGGER.warn("[BED] Player is not ServerPlayer - returning false");
            return false;
        }

        // Get the bed block state from the contraption
        Contraption contraption = contraptionEntity.getContraption();
        StructureTemplate.StructureBlockInfo info = contraption.getBlocks().get(localPos);

        if (info == null) {
            LOGGER.warn("[BED] No block info at localPos {} - returning false", localPos);
            return false;
        }

        BlockState bedState = info.state();
        LOGGER.info("[BED] Block at localPos: {} (part={})",
            bedState.getBlock(),
            bedState.hasProperty(BedBlock.PART) ? bedState.getValue(BedBlock.PART) : "N/A");

        // Handle HEAD/FOOT - redirect FOOT to HEAD, then work with HEAD
        if (bedState.hasProperty(BedBlock.PART) && bedState.getValue(BedBlock.PART) != BedPart.HEAD) {
            // This is the FOOT part - find and use the HEAD part instead,
            // without modifying the actual contraption blocks
            Direction facing = bedState.getValue(BedBlock.FACING);
            // A foot's FACING points toward its head. For example, a foot at (0, 0, 0) facing
            // north has its head at (0, 0, -1).
            BlockPos headPos = localPos.relative(facing);
            StructureTemplate.StructureBlockInfo headInfo = contraption.getBlocks().get(headPos);

            // The foot is never used on its own. Missing or non-HEAD neighbours end the
            // interaction.
            if (headInfo == null || !headInfo.state().hasProperty(BedBlock.PART) ||
                headInfo.state().getValue(BedBlock.PART) != BedPart.HEAD) {
                LOGGER.warn("[BED] Could not find HEAD part from FOOT at {} (facing={}) - returning false", localPos, facing);
                return false;
            }

            LOGGER.info("[BED] Redirected from FOOT to HEAD at {}", headPos);
            // Update our working position to the HEAD
            localPos = headPos;
            bedState = headInfo.state();
        }

        // The block must have FACING. A block without PART skips the redirect and is treated as
        // the head.
        Direction bedFacing = bedState.getValue(BedBlock.FACING);

        // Check if we can sleep in this dimension
        if (!player.level().dimensionType().bedWorks()) {
            LOGGER.info("[BED] Dimension doesn't support beds");
            player.displayClientMessage(
                Component.translatable("block.minecraft.bed.not_safe"), true);
            return true;
        }

        // Check if we can sleep (night time or thundering)
        ServerLevel serverLevel = serverPlayer.serverLevel();
        // Sleeping is allowed only at night or while thundering. Otherwise the player gets the
        // no_sleep message.
        boolean nightOrThundering = serverLevel.isNight() || serverLevel.isThundering();

        if (!nightOrThundering) {
            LOGGER.info("[BED] Not night and not thundering - can't sleep");
            player.displayClientMessage(
                Component.translatable("block.minecraft.bed.no_sleep"), true);
            return true;
        }

        if (player.isSleeping()) {
            LOGGER.info("[BED] Player already sleeping - ignoring");
            // Already sleeping
            return true;
        }

        // Get the global position of the bed
        Vec3 globalBedVec = contraptionEntity.toGlobalVector(Vec3.atBottomCenterOf(localPos), 0);
        // The world position uses the bed's bottom centre with partial tick 0, floored to a block.
        // It follows the moving train, so it only holds for this tick.
        BlockPos globalBedPos = BlockPos.containing(globalBedVec);

        LOGGER.info("[BED] Attempting sleep - localPos={}, globalBedPos={}, bedFacing={}", localPos, globalBedPos, bedFacing);

        // Register this player as sleeping on the contraption BEFORE calling startSleepInBed
        ContraptionSleepManager.startSleeping(serverPlayer, contraptionEntity, localPos, bedFacing);

        LOGGER.info("[BED] Registered in ContraptionSleepManager, calling startSleepInBed...");

        // Try to start sleeping - vanilla does the state setup here
        Either<Player.BedSleepingProblem, Unit> result;
        try {
            // Any exception from startSleepInBed is caught. The sleep registration is undone and
            // the click still counts as handled.
            result = serverPlayer.startSleepInBed(globalBedPos);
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

        LOGGER.info("[BED] Sleep succeeded! isSleeping={}", serverPlayer.isSleeping());

        // Set the respawn point at the bed
        serverPlayer.setRespawnPosition(serverPlayer.level().dimension(), globalBedPos, 0.0F, false, true);

        // Bind player to the train bed so they respawn on the train
        TrainBedRespawnTracker tracker = TrainBedRespawnTracker.get(serverLevel);
        // With no tracker, only the fixed world respawn point at globalBedPos is kept.
        if (tracker != null) {
            tracker.bindPlayerToTrainBed(serverPlayer, contraptionEntity, localPos);
        }

        return true;
    }
}
