package com.prilevik.railwaysuntold.mixin;

import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsBlock;
import com.simibubi.create.content.trains.entity.CarriageContraption;
import com.prilevik.railwaysuntold.blocks.core.CruiseControlBlock;

import net.minecraft.world.level.Level;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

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

    /**
     * Shadowed so the injection below sets the same flags Create sets for its own controls block.
     */
    @Shadow private boolean forwardControls;
    @Shadow private boolean backwardControls;
    @Shadow private boolean sidewaysControls;
    @Shadow private Direction assemblyDirection;

    /**
     * After Create's {@code Contraption.capture} has run, check whether the captured
     * block is a {@link CruiseControlBlock} and, if so, set the control flags the same
     * way Create does for its own {@link ControlsBlock}.
     */
    @Inject(method = "capture", at = @At("RETURN"))
    private void railwaysuntold$recognizeCruiseControl(Level world, BlockPos pos,
                                                      CallbackInfoReturnable<Pair<StructureTemplate.StructureBlockInfo, BlockEntity>> cir) {
        // The state is read again from the world at RETURN; the captured pair in cir is not used.
        BlockState blockState = world.getBlockState(pos);
       if (blockState.getBlock() instanceof CruiseControlBlock) {
           // The block must carry ControlsBlock.FACING, or getValue throws for a missing property.
           Direction facing = blockState.getValue(ControlsBlock.FACING);
           // A facing across the assembly axis counts as sideways, while a facing along it is
           // forward or backward. For example, with assembly NORTH, EAST is sideways, NORTH is
           // forward and SOUTH is backward.
           if (facing.getAxis() != this.assemblyDirection.getAxis())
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
    private void railwaysuntold$cruiseControlInControl(BlockPos localPos, Direction side,
                                                       CallbackInfoReturnable<Boolean> cir) {
        // A true result from Create is kept; only a false answer can be widened here.
        if (cir.getReturnValue()) return;
        // The control block is looked for one step from the seat toward side and must face back at
        // the seat.
        BlockPos controlsPos = localPos.relative(side);
        // A position outside the contraption's block map leaves the result false.
        if (!blocks.containsKey(controlsPos)) return;
        StructureTemplate.StructureBlockInfo info = blocks.get(controlsPos);
        if (info.state().getBlock() instanceof CruiseControlBlock
            && info.state().getValue(ControlsBlock.FACING) == side.getOpposite()) {
            cir.setReturnValue(true);
        }
    }
}
