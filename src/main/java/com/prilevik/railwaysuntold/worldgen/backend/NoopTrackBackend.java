/*
 * Fallback TrackBackend whose placement methods report failure, whose queries answer false, null
 * or zero, and whose hooks do nothing. Its constructor is private and the class is
 * package-private, so INSTANCE is its only instance. Methods it does not override keep
 * TrackBackend's defaults. For example, placeNativeSwitch answers UNSUPPORTED, and the tuning
 * hooks pass configured values through unchanged.
 */
package com.prilevik.railwaysuntold.worldgen.backend;

import com.prilevik.railwaysuntold.util.spatial.DiagonalDirection;
import com.prilevik.railwaysuntold.worldgen.placement.placer.BezierPlacementRequest;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Backend that places nothing. Every operation fails safely and every capability is false.
 */
final class NoopTrackBackend implements TrackBackend {
    /**
     * The class holds no fields, so this one instance can serve every level.
     */
    static final NoopTrackBackend INSTANCE = new NoopTrackBackend();

    private NoopTrackBackend() {}

    /**
     * The id "none" matches the example given in TrackBackend's id documentation.
     */
    @Override public String id() { return "none"; }
    @Override public String modId() { return ""; }
    @Override public BackendCapabilities capabilities() { return BackendCapabilities.NONE; }
    @Override public void onServerStarting(MinecraftServer server) {}

    @Override
    public StraightPlacementResult placeStraight(ServerLevel level, BlockPos start, BlockPos end,
                                                 Direction direction, @Nullable UUID headId, boolean auxiliary) {
        return StraightPlacementResult.failure();
    }

    @Override
    public DiagonalPlacementResult placeDiagonal(ServerLevel level, BlockPos start, BlockPos end,
                                                 DiagonalDirection diagonal, @Nullable UUID headId) {
        // The failure factories set needsRetry to false, so a caller that checks that flag gets a
        // definite no instead of a retry.
        return DiagonalPlacementResult.failure();
    }

    @Override
    public BezierConnectionResult placeCurve(ServerLevel level, BezierPlacementRequest request) {
        // BezierConnectionResult.failure carries empty segments and a null endpoint, connection
        // and partial endpoint.
        return BezierConnectionResult.failure();
    }

    @Override
    public BezierConnectionResult placeDiagonalTransition(ServerLevel level, BlockPos start, BlockPos end,
                                                          Direction cardinal, DiagonalDirection diagonal,
                                                          boolean enteringDiagonal, UUID headId, boolean auxiliary) {
        return BezierConnectionResult.failure();
    }

    /**
     * Under the interface contract, a null footprint means the capability is unsupported. The two
     * track-state lookups likewise return null for "no state".
     */
    @Override public @Nullable List<BlockPos> curveFootprint(Object connectionHandle, BlockPos origin) { return null; }
    @Override public @Nullable BlockState straightTrackState(Direction direction) { return null; }
    @Override public @Nullable BlockState diagonalTrackState(DiagonalDirection diagonal) { return null; }
    /**
     * Every predicate answers false, so no existing block counts as generated track, decorative
     * track, a support or a track block entity. No block is protected on this basis either.
     */
    @Override public boolean isTrackBlock(BlockState state) { return false; }
    @Override public boolean isDecorativeTrack(BlockState state) { return false; }
    @Override public boolean isSupportBlock(BlockState state) { return false; }
    @Override public boolean isTrackBlockEntity(@Nullable Object blockEntity) { return false; }
    @Override public void onTrackPlaced(ServerLevel level, BlockPos pos, BlockState state) {}
    @Override public void placeSupportsUnderStraight(ServerLevel level, BlockPos trackPos, Direction direction) {}
    /**
     * The batch brackets have no effect and isBatchSuppressed stays false, whatever order they are
     * called in.
     */
    @Override public void beginBatch() {}
    @Override public void endBatch() {}
    @Override public boolean isBatchSuppressed() { return false; }
    /**
     * Zero trains makes the inherited hasActiveTrains return false.
     */
    @Override public int activeTrainCount() { return 0; }
    @Override public TrackGraphOps graph() { return TrackGraphOps.NOOP; }
    /**
     * Station calls go to StationOps.NOOP, which reports that it is unavailable and fails each
     * placement with a message.
     */
    @Override public StationOps stations() { return StationOps.NOOP; }
}
