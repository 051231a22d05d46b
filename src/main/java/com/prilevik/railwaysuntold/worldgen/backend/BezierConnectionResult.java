package com.prilevik.railwaysuntold.worldgen.backend;

import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Result of attempting to place a Bezier curve connection.
 */
public class BezierConnectionResult {
    /**
     * success and needsRetry are never both true, because the static factories are the only way to
     * build a result.
     */
    public final boolean success;
    /** True when the caller should retry the connection. */
    public final boolean needsRetry;
    /** Bezier curve segment data (empty on failure or retry). */
    public final List<BezierSegmentData> segments;
    /** The actual endpoint placed, when placement reports one. */
    public final BlockPos actualEndpoint;
    /** Backend-specific placed connection handle, when the backend provides one. */
    public final Object bezierConnection;
    /** When non-null, only the straight run ending at this position was placed (partial). */
    public final BlockPos partialStraightEndpoint;

    private BezierConnectionResult(boolean success, boolean needsRetry, List<BezierSegmentData> segments,
                                   BlockPos actualEndpoint, Object bezierConnection,
                                   BlockPos partialStraightEndpoint) {
        this.success = success;
        this.needsRetry = needsRetry;
        this.segments = segments;
        this.actualEndpoint = actualEndpoint;
        this.bezierConnection = bezierConnection;
        this.partialStraightEndpoint = partialStraightEndpoint;
    }

    /** Definite failure with no retry. */
    public static BezierConnectionResult failure() {
        // Empty list rather than null, so a failed result's segments can be iterated without a
        // null check.
        return new BezierConnectionResult(false, false, Collections.emptyList(), null, null, null);
    }

    /** The caller should retry the whole connection. */
    public static BezierConnectionResult needsRetry() {
        return new BezierConnectionResult(false, true, Collections.emptyList(), null, null, null);
    }

    /**
     * Only the straight approach ending at {@code placedEndpoint} was placed; a retry is needed.
     */
    public static BezierConnectionResult needsRetryAfterPartialStraight(BlockPos placedEndpoint) {
        // Still reported as unsuccessful. Callers must read partialStraightEndpoint to learn that
        // a straight run was already placed before the retry.
        return new BezierConnectionResult(false, true, Collections.emptyList(),
                null, null, placedEndpoint);
    }

    public static BezierConnectionResult success(Object bezierConnection, List<BezierSegmentData> segments) {
        // The segments list is stored as given here. DiagonalPlacementResult copies its list
        // instead.
        return new BezierConnectionResult(true, false, segments, null, bezierConnection, null);
    }

    /** Success reported through the endpoint actually reached, without segment data. */
    public static BezierConnectionResult successWithEndpoint(BlockPos actualEndpoint) {
        // Only this factory sets actualEndpoint; every other result leaves it null.
        return new BezierConnectionResult(true, false, Collections.emptyList(),
                actualEndpoint, null, null);
    }
}
