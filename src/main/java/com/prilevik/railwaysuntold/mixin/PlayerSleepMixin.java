package com.prilevik.railwaysuntold.mixin;

import com.mojang.datafixers.util.Either;
import com.prilevik.railwaysuntold.contraption.sleep.ContraptionSleepManager;

import net.minecraft.world.entity.player.Player;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets players sleep in beds on a contraption by skipping vanilla's bed
 * validation in {@code startSleepInBed}, and marks wake-ups through
 * {@code stopSleepInBed} as intentional.
 */
@Mixin(ServerPlayer.class)
public abstract class PlayerSleepMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("RailwaysUntold/PlayerSleepMixin");

    @Inject(method = "startSleepInBed", at = @At("HEAD"), cancellable = true)
    private void railwaysuntold$forceContraptionSleep(BlockPos pos, CallbackInfoReturnable<Either<Player.BedSleepingProblem, Unit>> cir) {
        Player player = (Player) (Object)this;
        boolean onContraption = ContraptionSleepManager.isSleepingOnContraption(player);

        LOGGER.info("[BED-MIXIN] startSleepInBed called - pos={}, isSleepingOnContraption={}", pos, onContraption);

        if (!onContraption) {
            return; // not on a contraption, let vanilla handle it
        }

        LOGGER.info("[BED-MIXIN] Bypassing vanilla bed validation, calling startSleeping directly");

        // For a tracked player this call is intercepted in ContraptionSleepMixin, which sets the
        // position and pose directly.
        player.startSleeping(pos);

        if (player.level() instanceof ServerLevel serverLevel) {
            // Refreshes the level's sleeping-player list so this player is counted as asleep.
            serverLevel.updateSleepingPlayerList();
        }

        LOGGER.info("[BED-MIXIN] After startSleeping - isSleeping={}, pose={}",
            player.isSleeping(), player.getPose());

        // Right(Unit) is the success result, so no BedSleepingProblem is ever reported for a
        // tracked player and vanilla's checks are skipped.
        cir.setReturnValue(Either.right(Unit.INSTANCE));
    }

    /**
     * Runs at HEAD, so the request is recorded before the stopSleeping call that follows sees
     * shouldWakeUp and lets the wake-up through.
     */
    @Inject(method = "stopSleepInBed", at = @At("HEAD"))
    private void railwaysuntold$markIntentionalWakeUp(boolean wakeImmediately, boolean updateLevelForSleeping, CallbackInfo ci) {
        Player player = (Player) (Object)this;
        if (ContraptionSleepManager.isSleepingOnContraption(player)) {
            LOGGER.info("[BED-MIXIN] stopSleepInBed - marking intentional wake-up for {}",
                player.getName().getString());
            ContraptionSleepManager.requestWakeUp(player.getUUID());
        }
    }
}
