package com.prilevik.railwaysuntold.mixin;

import com.mojang.datafixers.util.Either;
import com.prilevik.railwaysuntold.contraption.sleep.ContraptionSleepManager;

import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3902;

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
@Mixin(class_3222.class)
public abstract class PlayerSleepMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("RailwaysUntold/PlayerSleepMixin");

    @Inject(method = "startSleepInBed", at = @At("HEAD"), cancellable = true)
    private void railwaysuntold$forceContraptionSleep(class_2338 pos, CallbackInfoReturnable<Either<class_1657.class_1658, class_3902>> cir) {
        class_1657 player = (class_1657) (Object)this;
        boolean onContraption = ContraptionSleepManager.isSleepingOnContraption(player);

        LOGGER.info("[BED-MIXIN] startSleepInBed called - pos={}, isSleepingOnContraption={}", pos, onContraption);

        if (!onContraption) {
            return; // not on a contraption, let vanilla handle it
        }

        LOGGER.info("[BED-MIXIN] Bypassing vanilla bed validation, calling startSleeping directly");

        player.method_18403(pos);

        if (player.method_37908() instanceof class_3218 serverLevel) {
            serverLevel.method_8448();
        }

        LOGGER.info("[BED-MIXIN] After startSleeping - isSleeping={}, pose={}",
            player.method_6113(), player.method_18376());

        cir.setReturnValue(Either.right(class_3902.field_17274));
    }

    @Inject(method = "stopSleepInBed", at = @At("HEAD"))
    private void railwaysuntold$markIntentionalWakeUp(boolean wakeImmediately, boolean updateLevelForSleeping, CallbackInfo ci) {
        class_1657 player = (class_1657) (Object)this;
        if (ContraptionSleepManager.isSleepingOnContraption(player)) {
            LOGGER.info("[BED-MIXIN] stopSleepInBed - marking intentional wake-up for {}",
                player.method_5477().getString());
            ContraptionSleepManager.requestWakeUp(player.method_5667());
        }
    }
}
