package com.prilevik.railwaysuntold.mixin;

import com.prilevik.railwaysuntold.contraption.sleep.ContraptionSleepManager;

import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_4050;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Handles sleep state for entities sleeping in beds on a contraption.
 *
 * <ul>
 *   <li>{@code checkBedExists()} — returns {@code true} for entities tracked as
 *       sleeping on a contraption.</li>
 *   <li>{@code startSleeping(BlockPos)} — cancelled; the sleeping position, pose and
 *       velocity are written directly.</li>
 *   <li>{@code stopSleeping()} — suppresses unintended wake-ups while the contraption
 *       is alive; on intentional wake-ups cleans up and moves the entity back to the
 *       bed's world position.</li>
 * </ul>
 */
@Mixin(class_1309.class)
public abstract class ContraptionSleepMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("RailwaysUntold/ContraptionSleepMixin");

    @Inject(method = "checkBedExists", at = @At("HEAD"), cancellable = true)
    private void railwaysuntold$contraptionBedExists(CallbackInfoReturnable<Boolean> cir) {
        class_1309 entity = (class_1309) (Object) this;
        if (ContraptionSleepManager.isSleepingOnContraption(entity)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "startSleeping", at = @At("HEAD"), cancellable = true)
    private void railwaysuntold$handleContraptionSleep(class_2338 pos, CallbackInfo ci) {
        class_1309 entity = (class_1309) (Object) this;
        if (!ContraptionSleepManager.isSleepingOnContraption(entity)) {
            return;
        }

        LOGGER.info("[BED-MIXIN] startSleeping intercepted - setting sleeping pos={}, pose=SLEEPING", pos);

        // Bypass vanilla's startSleeping and set the sleep state directly.
        entity.method_18402(pos);
        entity.method_18380(class_4050.field_18078);
        entity.method_18800(0.0, 0.0, 0.0);

        LOGGER.info("[BED-MIXIN] startSleeping done - isSleeping={}, sleepingPos={}",
                entity.method_6113(), entity.method_18398().orElse(null));
        ci.cancel();
    }

    @Inject(method = "stopSleeping", at = @At("HEAD"), cancellable = true)
    private void railwaysuntold$handleContraptionWakeUp(CallbackInfo ci) {
        class_1309 entity = (class_1309) (Object) this;
        if (!ContraptionSleepManager.isSleepingOnContraption(entity)) {
            return; // Vanilla handles non-contraption sleep
        }

        ContraptionSleepManager.ContraptionSleepData sleepData = ContraptionSleepManager.getSleepData(entity.method_5667());
        boolean shouldWakeUp = ContraptionSleepManager.shouldWakeUp(entity.method_5667());
        boolean contraptionAlive = (sleepData != null && sleepData.contraptionEntity().method_5805());

        LOGGER.info("[BED-MIXIN] stopSleeping intercepted - shouldWakeUp={}, contraptionAlive={}",
                shouldWakeUp, contraptionAlive);

        // Suppress vanilla's call from checkBedExists() false positives while alive.
        if (!shouldWakeUp && contraptionAlive) {
            LOGGER.info("[BED-MIXIN] Suppressing bed-missing stopSleeping call");
            ci.cancel();
            return;
        }

        LOGGER.info("[BED-MIXIN] Intentional wake-up - cleaning up");
        ContraptionSleepManager.stopSleeping(entity);

        entity.method_18399();
        entity.method_18380(class_4050.field_18076);

        // Place the entity back at the bed's current world position.
        if (sleepData != null && sleepData.contraptionEntity().method_5805()) {
            var contraption = sleepData.contraptionEntity();
            var globalPos = contraption.toGlobalVector(
                class_243.method_24955(sleepData.localBedPos()), 0.0F);
            entity.method_5859(globalPos.field_1352, globalPos.field_1351 + 0.1, globalPos.field_1350);
        }

        ci.cancel();
    }
}
