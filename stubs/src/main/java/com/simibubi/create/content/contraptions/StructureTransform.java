// Stand-in for Create's StructureTransform: the offset and turn applied when a structure is placed or assembled.
// Holds only what Railways Untold calls.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTransform {
    public BlockPos offset;
    public Rotation rotation;
    public Direction.Axis rotationAxis;

    public StructureTransform(BlockPos offset, Direction.Axis axis, Rotation rotation) {
        this.offset = offset;
        this.rotationAxis = axis;
        this.rotation = rotation;
    }

    public BlockState apply(BlockState state) {
        return rotationAxis == Direction.Axis.Y ? state.rotate(rotation) : state;
    }
}
