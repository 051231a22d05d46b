package com.prilevik.railwaysuntold.worldgen.backend;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/**
 * Track-graph registration, bridging, and related.
 *
 * Under {@link #NOOP} these are vacuous: the graph registration calls
 * succeed (nothing to connect), {@code bridgeTrackGraph} and
 * {@code finalizeConnection} do nothing, and {@code ensureRealTrack}
 * reports nothing present.
 */
public interface TrackGraphOps {

    boolean connectStraightDirect(
            ServerLevel level, BlockPos segmentStart, BlockPos segmentEnd, Direction trackDirection);

    boolean connectStraightSegmentDirect(
            ServerLevel level, BlockPos segmentStart, BlockPos segmentEnd,
            Direction trackDirection, int distance);

    boolean connectBezierDirect(
            ServerLevel level, BlockPos firstPos, BlockPos secondPos, Object curve);

    boolean ensureTrackInGraph(ServerLevel level, BlockPos trackPos, Direction trackDirection);

    /** Bridge the track graph between the two positions. */
    void bridgeTrackGraph(ServerLevel level, BlockPos centerPos, BlockPos trackPos, Direction trackDirection);

    /**
     * Ensure real track exists at {@code pos}; the result reports whether
     * track was already there.
     */
    TrackEnsureResult ensureRealTrack(ServerLevel level, BlockPos pos, Direction expectedDirection);

    /** Finish a connection between the two positions. */
    void finalizeConnection(ServerLevel level, BlockPos firstPos, BlockPos secondPos, Object curve);

    /** Mark an already-placed segment for graph repair. Does nothing by default. */
    default void queueGraphRepair(ServerLevel level, BlockPos anchor, BlockPos second, String reason) {}

    /** Self-contained no-op: every wired path succeeds with nothing to connect. */
    TrackGraphOps NOOP = new TrackGraphOps() {
        @Override public boolean connectStraightDirect(ServerLevel level, BlockPos segmentStart, BlockPos segmentEnd, Direction trackDirection) { return true; }
        @Override public boolean connectStraightSegmentDirect(ServerLevel level, BlockPos segmentStart, BlockPos segmentEnd, Direction trackDirection, int distance) { return true; }
        @Override public boolean connectBezierDirect(ServerLevel level, BlockPos firstPos, BlockPos secondPos, Object curve) { return true; }
        @Override public boolean ensureTrackInGraph(ServerLevel level, BlockPos trackPos, Direction trackDirection) { return true; }
        @Override public TrackEnsureResult ensureRealTrack(ServerLevel level, BlockPos pos, Direction direction) { return TrackEnsureResult.noTrack(); }
        @Override public void bridgeTrackGraph(ServerLevel level, BlockPos start, BlockPos end, Direction direction) { /* no-op */ }
        @Override public void finalizeConnection(ServerLevel level, BlockPos firstPos, BlockPos secondPos, Object curve) { /* no-op */ }
    };
}
