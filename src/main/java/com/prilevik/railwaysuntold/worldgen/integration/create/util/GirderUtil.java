package com.prilevik.railwaysuntold.worldgen.integration.create.util;

import com.simibubi.create.content.decoration.girder.GirderBlock;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Where Create girders go under track (one block below each rail) and girder states.
 */
public final class GirderUtil {

    /** Distance of each rail from the track's centre line, in blocks. */
    private static final double RAIL_OFFSET = 0.4;
    /** Lifts sampled heights just above rounding noise before flooring. */
    private static final double Y_EPSILON = 0.01;

    private GirderUtil() {}

    /** Girder cells under the track block at {@code trackPos} running along {@code tangent}. */
    public static BlockPos[] getGirderPositions(BlockPos trackPos, Vec3 tangent) {
        return getGirderPositions(Vec3.atBottomCenterOf(trackPos), tangent);
    }

    /** Girder cells under a track point at rail height running along {@code tangent}. */
    public static BlockPos[] getGirderPositions(Vec3 trackPoint, Vec3 tangent) {
        Vec3 across = new Vec3(-tangent.z, 0, tangent.x);
        if (across.lengthSqr() < 1.0e-9) across = new Vec3(1, 0, 0);
        return getGirderPositionsFromNormal(trackPoint, across.normalize());
    }

    /**
     * Girder cells under a track point, with {@code normal} the direction across the track (sloped
     * segments pass their own), one per distinct cell below the two rails.
     */
    public static BlockPos[] getGirderPositionsFromNormal(Vec3 trackPoint, Vec3 normal) {
        Vec3 across = normal.lengthSqr() < 1.0e-9 ? new Vec3(1, 0, 0) : normal.normalize();
        Set<BlockPos> cells = new LinkedHashSet<>();
        for (int side : new int[] {-1, 1}) {
            Vec3 rail = trackPoint.add(across.scale(side * RAIL_OFFSET));
            cells.add(BlockPos.containing(rail.x, rail.y - 1 + Y_EPSILON, rail.z));
        }
        return cells.toArray(new BlockPos[0]);
    }

    /**
     * A girder beam along {@code axis} (a vertical axis makes a pillar), joined to a girder above
     * ({@code top}) and below ({@code bottom}). Properties the block lacks are left alone.
     */
    public static BlockState createGirderState(Block girderBlock, Direction.Axis axis, boolean top, boolean bottom) {
        BlockState state = girderBlock.defaultBlockState();
        if (state.hasProperty(GirderBlock.X)) state = state.setValue(GirderBlock.X, axis == Direction.Axis.X);
        if (state.hasProperty(GirderBlock.Z)) state = state.setValue(GirderBlock.Z, axis == Direction.Axis.Z);
        if (state.hasProperty(GirderBlock.TOP)) state = state.setValue(GirderBlock.TOP, top);
        if (state.hasProperty(GirderBlock.BOTTOM)) state = state.setValue(GirderBlock.BOTTOM, bottom);
        if (state.hasProperty(GirderBlock.AXIS)) state = state.setValue(GirderBlock.AXIS, axis);
        return state;
    }
}
