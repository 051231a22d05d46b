package com.prilevik.railwaysuntold.worldgen.integration.create.util;

import com.simibubi.create.content.trains.track.BezierConnection;
import com.simibubi.create.content.trains.track.ITrackBlock;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackBlockEntity;
import com.simibubi.create.content.trains.track.TrackMaterial;
import com.simibubi.create.content.trains.track.TrackPropagator;
import com.simibubi.create.content.trains.track.TrackShape;
import com.prilevik.railwaysuntold.util.spatial.DiagonalDirection;
import com.prilevik.railwaysuntold.worldgen.backend.CurveEndpointMath;
import com.prilevik.railwaysuntold.worldgen.integration.create.CreateBlockLoader;
import com.prilevik.railwaysuntold.worldgen.integration.railway.RailwayModCompat;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Create block helper: the track, fake-track and girder blocks (looked up as {@code create:tracks},
 * {@code create:track_fake}, {@code create:girder}), track states by heading, placement of real track,
 * girders under straights, the track propagator trigger and curve queries.
 */
public final class CreateTrackUtil {

    /** Samples per block of curve length when testing how near a curve passes. */
    private static final int NEAR_SAMPLES_PER_BLOCK = 4;

    private CreateTrackUtil() {}

    public static Block trackBlock() {
        return CreateBlockLoader.loadBlock("tracks");
    }

    /** Material of the track this mod places. */
    public static TrackMaterial trackMaterial() {
        return trackBlock() instanceof ITrackBlock track ? track.getMaterial() : TrackMaterial.ANDESITE;
    }

    public static boolean isTrackBlockEntity(@Nullable Object blockEntity) {
        return blockEntity instanceof TrackBlockEntity;
    }

    /** Create's track, or a Create add-on's track registered through {@link RailwayModCompat}. */
    public static boolean isTrackBlock(BlockState state) {
        Block block = state.getBlock();
        return block == trackBlock() || RailwayModCompat.isCompatTrack(block);
    }

    /** The invisible block Create fills the cells a curve passes over with. */
    public static boolean isFakeTrack(BlockState state) {
        return state.getBlock() == CreateBlockLoader.loadBlock("track_fake");
    }

    public static boolean isGirderBlock(BlockState state) {
        return state.getBlock() == CreateBlockLoader.loadBlock("girder");
    }

    /** Flat straight track running along the direction's axis. */
    public static BlockState getStraightTrack(Direction direction) {
        return trackBlock().defaultBlockState()
            .setValue(TrackBlock.SHAPE, direction.getAxis() == Direction.Axis.X ? TrackShape.XO : TrackShape.ZO);
    }

    /** Diagonal track: x and z grow together (south-east / north-west) or against each other. */
    public static BlockState getDiagonalTrack(DiagonalDirection diagonal) {
        boolean together = diagonal.getStepX() * diagonal.getStepZ() > 0;
        return trackBlock().defaultBlockState().setValue(TrackBlock.SHAPE, together ? TrackShape.PD : TrackShape.ND);
    }

    /**
     * Puts {@code state} at {@code pos} unless real track is already there (existing track, and the
     * curves it holds, are kept; fake track is replaced). Returns whether track was there before.
     */
    public static boolean placeTrack(ServerLevel level, BlockPos pos, BlockState state) {
        BlockState existing = level.getBlockState(pos);
        if (isTrackBlock(existing)) return true;
        level.setBlock(pos, state, 3);
        return isFakeTrack(existing);
    }

    /** Makes the track block at {@code pos} one that holds curves. */
    public static void holdCurves(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (isTrackBlock(state) && state.hasProperty(TrackBlock.HAS_BE) && !state.getValue(TrackBlock.HAS_BE)) {
            level.setBlock(pos, state.setValue(TrackBlock.HAS_BE, true), 3);
        }
    }

    /**
     * Rebuilds the graph of the track at {@code pos} through Create's track propagator; while a
     * placement batch is open the request is held until the batch ends.
     */
    public static void triggerTrackPropagator(ServerLevel level, BlockPos pos, BlockState state) {
        if (!isTrackBlock(state) || PropagationSuppressor.defer(level, pos)) return;
        TrackPropagator.onRailAdded(level, pos, state);
    }

    /** Girder beams along the track's axis in the free cells under its rails. */
    public static void placeGirdersUnderStraightTrack(ServerLevel level, BlockPos trackPos, Direction direction) {
        Block girder = CreateBlockLoader.loadBlock("girder");
        BlockState beam = GirderUtil.createGirderState(girder, direction.getAxis(), false, false);
        Vec3 tangent = Vec3.atLowerCornerOf(direction.getNormal());
        for (BlockPos pos : GirderUtil.getGirderPositions(trackPos, tangent)) {
            BlockState existing = level.getBlockState(pos);
            if (existing.isAir() || existing.canBeReplaced()) {
                level.setBlock(pos, beam, 3);
            }
        }
    }

    /** The curves held by a track block entity, by the position of the block at their other end. */
    public static Map<BlockPos, BezierConnection> getBezierConnections(@Nullable Object trackBlockEntity) {
        return trackBlockEntity instanceof TrackBlockEntity be ? be.getConnections() : Map.of();
    }

    /**
     * Whether the curve passes within {@code radius} of the centre of block (x, y, z). Curves are
     * held by the track block at {@code trackPos}; points farther from it than the curve is long
     * are rejected at once.
     */
    public static boolean bezierPassesNear(Object connection, BlockPos trackPos, int x, int y, int z, double radius) {
        if (!(connection instanceof BezierConnection curve)) return false;
        Vec3 point = new Vec3(x + 0.5, y + 0.5, z + 0.5);
        double length = curve.getLength();
        if (point.distanceTo(Vec3.atCenterOf(trackPos)) > length + radius + 1) return false;
        int samples = Math.max(2, (int) Math.ceil(length * NEAR_SAMPLES_PER_BLOCK));
        double radiusSqr = radius * radius;
        for (int i = 0; i <= samples; i++) {
            if (curve.getPosition(i / (double) samples).distanceToSqr(point) <= radiusSqr) return true;
        }
        return false;
    }

    /** See {@link CurveEndpointMath#calculateCurveEndpoint}. */
    public static BlockPos calculateCurveEndpoint(BlockPos origin, Direction direction, boolean left,
                                                  int degrees, int radius, int elevation) {
        return CurveEndpointMath.calculateCurveEndpoint(origin, direction, left, degrees, radius, elevation);
    }
}
