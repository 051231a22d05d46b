// Stand-in for Create's ITrackBlock: a block trains run on, with the ends through which it joins neighbouring
// track. Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.track;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public interface ITrackBlock {

    /** The directions the track runs in through the block. */
    List<Vec3> getTrackAxes(BlockGetter world, BlockPos pos, BlockState state);

    /** Height of the rails above the block's floor at its centre. */
    default double getElevationAtCenter(BlockGetter world, BlockPos pos, BlockState state) {
        return 0;
    }

    TrackMaterial getMaterial();

    /** The block's centre at rail height. */
    default Vec3 getCurveStart(BlockGetter world, BlockPos pos, BlockState state, Vec3 axis) {
        return Vec3.atBottomCenterOf(pos).add(0, getElevationAtCenter(world, pos, state), 0).add(axis.scale(0.5));
    }

    /** The two ends of each axis: where the track meets the next piece. */
    default List<Vec3> getTrackEnds(BlockGetter world, BlockPos pos, BlockState state) {
        List<Vec3> ends = new ArrayList<>();
        for (Vec3 axis : getTrackAxes(world, pos, state)) {
            ends.add(getCurveStart(world, pos, state, axis));
            ends.add(getCurveStart(world, pos, state, axis.scale(-1)));
        }
        return ends;
    }
}
