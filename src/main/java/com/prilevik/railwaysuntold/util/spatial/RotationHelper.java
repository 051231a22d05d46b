package com.prilevik.railwaysuntold.util.spatial;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Turns block states of a structure template (railings, posts) to the heading they are placed at.
 */
public final class RotationHelper {

    private RotationHelper() {}

    /**
     * {@code state} turned by {@code rotation} (facing, axis and connection properties follow),
     * for placement at {@code pos} in {@code level}.
     */
    public static BlockState rotateBlockState(ServerLevel level, BlockPos pos, BlockState state, Rotation rotation) {
        return rotation == Rotation.NONE ? state : state.rotate(rotation);
    }
}
