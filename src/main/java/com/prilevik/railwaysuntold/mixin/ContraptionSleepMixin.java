package com.prilevik.railwaysuntold.mixin;

import com.prilevik.railwaysuntold.contraption.sleep.ContraptionSleepManager;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.entity.Pose;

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
@Mixin(LivingEntity.class)
public abstract class ContraptionSleepMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("RailwaysUntold/ContraptionSleepMixin");

    /**
     * Tracked entities always report a bed, whatever block is at the sleeping position in the
     * world.
     */
    @Inject(method = "checkBedExists", at = @At("HEAD"), cancellable = true)
    private void railwaysuntold$contraptionBedExists(CallbackInfoReturnable<Boolean> cir) {
        LivingEntity entity = (LivingEntity) (Object) this;
        if (ContraptionSleepManager.isSleepingOnContraption(entity)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "startSleeping", at = @At("HEAD"), cancellable = true)
    private void railwaysuntold$handleContraptionSleep(BlockPos pos, CallbackInfo ci) {
        LivingEntity entity = (LivingEntity) (Object) this;
        // Untracked entities fall through to vanilla unchanged.
        if (!ContraptionSleepManager.isSleepingOnContraption(entity)) {
            return;
        }

        LOGGER.info("[BED-MIXIN] startSleeping intercepted - setting sleeping pos={}, pose=SLEEPING", pos);

        // Bypass vanilla's startSleeping and set the sleep state directly.
        entity.setSleepingPos(pos);
        entity.setPose(Pose.SLEEPING);
        // Motion is zeroed so the sleeper does not keep moving from earlier velocity.
        entity.setDeltaMovement(0.0, 0.0, 0.0);

        LOGGER.info("[BED-MIXIN] startSleeping done - isSleeping={}, sleepingPos={}",
                entity.isSleeping(), entity.getSleepingPos().orElse(null));
        // Vanilla's startSleeping body never runs for a tracked entity; the three calls above are
        // the whole sleep setup.
        ci.cancel();
    }

    @Inject(method = "stopSleeping", at = @At("HEAD"), cancellable = true)
    private void railwaysuntold$handleContraptionWakeUp(CallbackInfo ci) {
        LivingEntity entity = (LivingEntity) (Object) this;
        if (!ContraptionSleepManager.isSleepingOnContraption(entity)) {
            return; // Vanilla handles non-contraption sleep
        }

        ContraptionSleepManager.ContraptionSleepData sleepData = ContraptionSleepManager.getSleepData(entity.getUUID());
        boolean shouldWakeUp = ContraptionSleepManager.shouldWakeUp(entity.getUUID());
        // Missing sleep data counts as not alive, so the wake-up goes ahead instead of being
        // suppressed.
        boolean contraptionAlive = (sleepData != null && sleepData.contraptionEntity().isAlive());

        LOGGER.info("[BED-MIXIN] stopSleeping intercepted - shouldWakeUp={}, contraptionAlive={}",
                shouldWakeUp, contraptionAlive);

        // Suppress vanilla's call from checkBedExists() false positives while alive.
        if (!shouldWakeUp && contraptionAlive) {
            LOGGER.info("[BED-MIXIN] Suppressing bed-missing stopSleeping call");
            ci.cancel();
            return;
        }

        LOGGER.info("[BED-MIXIN] Intentional wake-up - cleaning up");
        // sleepData was fetched before tracking is dropped, so the teleport below still has the
        // bed position.
        ContraptionSleepManager.stopSleeping(entity);

        entity.clearSleepingPos();
        entity.setPose(Pose.STANDING);

        // Place the entity back at the bed's current world position.
        if (sleepData != null && sleepData.contraptionEntity().isAlive()) {
            var contraption = sleepData.contraptionEntity();
            var globalPos = contraption.toGlobalVector(
                Vec3.atBottomCenterOf(sleepData.localBedPos()), 0.0F);
            // The entity lands 0.1 above the bed's bottom centre. For example, local bed (2,1,0)
            // becomes (2.5,1.0,0.5) before conversion to world space.
            entity.teleportTo(globalPos.x, globalPos.y + 0.1, globalPos.z);
        }

        // Both wake-up paths cancel, so vanilla's stopSleeping never runs for a tracked entity;
        // the pose and position set here are its only cleanup.
        ci.cancel();
    }
}
