/*
 * Immutable outcome of one diagonal track placement. It is built only through its static
 * factories, so the success and retry flags always match the endpoint, connection and segment
 * fields.
 */
package com.prilevik.railwaysuntold.worldgen.backend;

import java.util.List;

import net.minecraft.core.BlockPos;

/** Result of placing a diagonal track segment. */
public class DiagonalPlacementResult {
    public final boolean success;
    public final boolean needsRetry;
    public final BlockPos endpoint;
    public final Object connection;
    /** Segments describing the generated track; empty for failures/retries. */
    public final List<BezierSegmentData> segments;

    private DiagonalPlacementResult(boolean success, boolean needsRetry, BlockPos endpoint, Object connection,
                                    List<BezierSegmentData> segments) {
        this.success = success;
        this.needsRetry = needsRetry;
        this.endpoint = endpoint;
        this.connection = connection;
        // List.copyOf stores an unmodifiable snapshot, so later changes to the caller's list do
        // not leak in. It throws on a null list or on null elements.
        this.segments = List.copyOf(segments);
    }

    public static DiagonalPlacementResult failure() {
        return new DiagonalPlacementResult(false, false, null, null, List.of());
    }

    /**
     * Failure and retry differ only in needsRetry. Both leave endpoint and connection null and
     * segments empty.
     */
    public static DiagonalPlacementResult needsRetry() {
        return new DiagonalPlacementResult(false, true, null, null, List.of());
    }

    public static DiagonalPlacementResult success(BlockPos endpoint, Object connection) {
        return success(endpoint, connection, List.of());
    }

    public static DiagonalPlacementResult success(BlockPos endpoint, Object connection, List<BezierSegmentData> segments) {
        return new DiagonalPlacementResult(true, false, endpoint, connection, segments);
    }
}
