package com.prilevik.railwaysuntold.mixin;

import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsBlock;
import com.simibubi.create.content.trains.entity.CarriageContraption;
import com.prilevik.railwaysuntold.blocks.core.CruiseControlBlock;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3499;

import org.apache.commons.lang3.tuple.Pair;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Treats {@link CruiseControlBlock}s as valid control sources for a train
 * carriage contraption, both when the contraption is assembled and when Create
 * checks whether a seat is at the controls.
 */
@Mixin(value = CarriageContraption.class, remap = false)
public abstract class CarriageContraptionMixin extends Contraption {

    @Shadow private boolean forwardControls;
    @Shadow private boolean backwardControls;
    @Shadow private boolean sidewaysControls;
    @Shadow private class_2350 assemblyDirection;

    /**
     * After Create's {@code Contraption.capture} has run, check whether the captured
     * block is a {@link CruiseControlBlock} and, if so, set the control flags the same
     * way Create does for its own {@link ControlsBlock}.
     */
    @Inject(method = "capture", at = @At("RETURN"))
    private void railwaysuntold$recognizeCruiseControl(class_1937 world, class_2338 pos,
                                                      CallbackInfoReturnable<Pair<class_3499.class_3501, class_2586>> cir) {
        class_2680 blockState = world.method_8320(pos);
       if (blockState.method_26204() instanceof CruiseControlBlock) {
           class_2350 facing = blockState.method_11654(ControlsBlock.field_11177);
           if (facing.method_10166() != this.assemblyDirection.method_10166())
               this.sidewaysControls = true;
           else if (facing == this.assemblyDirection)
               this.forwardControls = true;
           else
               this.backwardControls = true;
       }
    }

    /**
     * Extends Create's {@code CarriageContraption.inControl}: a seat next to a cruise
     * control block that faces back towards it counts as being in control.
     */
    @Inject(method = "inControl", at = @At("RETURN"), cancellable = true)
    private void railwaysuntold$cruiseControlInControl(class_2338 localPos, class_2350 side,
                                                       CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValue()) return;
        class_2338 controlsPos = localPos.method_10093(side);
        if (!blocks.containsKey(controlsPos)) return;
        class_3499.class_3501 info = blocks.get(controlsPos);
        if (info.comp_1342().method_26204() instanceof CruiseControlBlock
            && info.comp_1342().method_11654(ControlsBlock.field_11177) == side.method_10153()) {
            cir.setReturnValue(true);
        }
    }
}
