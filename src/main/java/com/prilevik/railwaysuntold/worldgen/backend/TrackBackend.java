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
 * Boundary between generation intent and a concrete track implementation.
 */
public interface TrackBackend {
    /** Stable implementation identifier, e.g. {@code none}. */
    String id();

    /** Mod id required for this implementation. */
    String modId();

    /**
     * Static feature flags. The no-op backend returns BackendCapabilities.NONE.
     */
    BackendCapabilities capabilities();

    /**
     * Server-startup hook.
     */
    void onServerStarting(MinecraftServer server);

    StraightPlacementResult placeStraight(
            ServerLevel level,
            BlockPos start,
            BlockPos end,
            Direction direction,
            @Nullable UUID headId,
            boolean auxiliary
    );

    /**
     * Place a straight hub bootstrap run. Defaults to {@link #placeStraight} without a head id.
     */
    default StraightPlacementResult placeBootstrapStraight(
            ServerLevel level,
            BlockPos start,
            BlockPos end,
            Direction direction
    ) {
        // Passes a null head id and auxiliary false. Override to give bootstrap runs different
        // placement.
        return placeStraight(level, start, end, direction, null, false);
    }

    /**
     * Horizontal clearance radius of bootstrap track; 0 by default.
     */
    default int bootstrapTrackRadius() {
        return 0;
    }

    /**
     * Placement-only straight primitive. Defaults to {@link #placeStraight}.
     */
    default StraightPlacementResult placeStraightBare(
            ServerLevel level,
            BlockPos start,
            BlockPos end,
            Direction direction,
            @Nullable UUID headId
    ) {
        // Keeps the caller's head id but always passes auxiliary false.
        return placeStraight(level, start, end, direction, headId, false);
    }

    /**
     * Straight run used by station code. Defaults to {@link #placeStraight} without a head id.
     */
    default StraightPlacementResult placeStationStraight(
            ServerLevel level,
            BlockPos start,
            BlockPos end,
            Direction direction
    ) {
        // Same call as placeBootstrapStraight by default. Override either one separately if
        // station runs must differ.
        return placeStraight(level, start, end, direction, null, false);
    }

    DiagonalPlacementResult placeDiagonal(
            ServerLevel level,
            BlockPos start,
            BlockPos end,
            DiagonalDirection diagonal,
            @Nullable UUID headId
    );

    BezierConnectionResult placeCurve(ServerLevel level, BezierPlacementRequest request);

    BezierConnectionResult placeDiagonalTransition(
            ServerLevel level,
            BlockPos start,
            BlockPos end,
            Direction cardinal,
            DiagonalDirection diagonal,
            boolean enteringDiagonal,
            @Nullable UUID headId,
            boolean auxiliary
    );

    /**
     * Override this together with placeNativeSwitch. The default placeNativeSwitch always answers
     * UNSUPPORTED.
     */
    default boolean supportsNativeSwitches() { return false; }

    default NativeSwitchResult placeNativeSwitch(ServerLevel level, NativeSwitchRequest request) {
        return NativeSwitchResult.unsupported();
    }

    /**
     * Columns occupied by a curve; returning null means the capability is unsupported.
     */
    @Nullable
    List<BlockPos> curveFootprint(Object connectionHandle, BlockPos origin);

    /**
     * Track state for a straight cardinal direction, or null when the backend has none.
     */
    @Nullable
    BlockState straightTrackState(Direction direction);

    /**
     * Diagonal counterpart of straightTrackState; null when the backend has no diagonal state.
     */
    @Nullable
    BlockState diagonalTrackState(DiagonalDirection diagonal);

    /** Predicate for blocks that represent the generated railway. */
    boolean isTrackBlock(BlockState state);

    /** Predicate for decorative track blocks. */
    boolean isDecorativeTrack(BlockState state);

    /** Predicate for support/foundation blocks used by this backend. */
    boolean isSupportBlock(BlockState state);

    /**
     * Backend-specific test for a track block entity.
     */
    boolean isTrackBlockEntity(@Nullable Object blockEntity);

    /**
     * Backend-owned blocks that must never be replaced by generic terrain clearing.
     */
    default boolean isPositionProtectedFromClearing(ServerLevel level, BlockPos pos, BlockState state) {
        return false;
    }

    /**
     * Blocks that may not be overwritten by supports. Defaults to clearing protection.
     */
    default boolean isPositionProtectedFromSupportPlacement(ServerLevel level, BlockPos pos, BlockState state) {
        // By default, support protection is exactly clearing protection. Override to protect a
        // different set of positions from supports only.
        return isPositionProtectedFromClearing(level, pos, state);
    }

    /** Whether terrain clearing should remove the blocks immediately below each track. */
    default boolean shouldClearBelowTrack() {
        return true;
    }

    /**
     * Whether a support may replace the current block. The default allows it wherever the
     * position is not protected from support placement.
     */
    default boolean canReplaceWithSupport(ServerLevel level, BlockPos pos, BlockState existing, BlockState replacement) {
        // The default ignores the replacement state. Only protection of the existing block decides
        // the answer.
        return !isPositionProtectedFromSupportPlacement(level, pos, existing);
    }

    /** Hook run after a track block is placed. */
    void onTrackPlaced(ServerLevel level, BlockPos pos, BlockState state);

    /** Add backend-appropriate foundation/supports under a straight run. */
    void placeSupportsUnderStraight(ServerLevel level, BlockPos trackPos, Direction direction);

    /** Bracket bursty placement so backends can coalesce update work. */
    void beginBatch();

    /**
     * Closes a batch opened by beginBatch, so keep the two calls paired.
     */
    void endBatch();

    /**
     * The no-op backend always returns false.
     */
    boolean isBatchSuppressed();

    int activeTrainCount();

    default boolean hasActiveTrains() {
        // Derived from activeTrainCount: a count of zero or less reads as no active trains.
        return activeTrainCount() > 0;
    }

    TrackGraphOps graph();

    StationOps stations();

    // Tuning hooks; each defaults to the passed value or a fixed default.

    /** Minimum curve radius; defaults to the configured value. */
    default int minimumCurveRadius(int configuredRadius) {
        // The configured value is passed in so a backend can clamp or replace it. Returning it
        // unchanged leaves config in control.
        return configuredRadius;
    }

    /** Maximum curve radius; defaults to the configured value. */
    default int maximumCurveRadius(int configuredRadius) {
        return configuredRadius;
    }

    /** Steepest grade; defaults to the configured value. */
    default double maximumGrade(double configuredGrade) {
        return configuredGrade;
    }

    /** Whether curves may change Y-level along their arc; defaults to the configured value. */
    default boolean gradedCurves(boolean configured) {
        return configured;
    }

    /** Number of endpoint blocks used for slopes. */
    default int slopeEndpointBlocks() {
        // Fixed default of 2, not taken from config.
        return 2;
    }

    /** Longest generated segment length. */
    default int maximumGeneratedSegmentLength() {
        // Fixed default of 64 blocks, not taken from config.
        return 64;
    }

    /** Whether deferred work must force-load unloaded footprints before placement. */
    default boolean forceLoadDeferredFootprints() {
        // Off by default, so deferred placement does not force-load chunks unless a backend opts
        // in.
        return false;
    }

    /** Chunk retention distance; defaults to the shared distance. */
    default int chunkRetentionDistance(int sharedDistance) {
        return sharedDistance;
    }
}
