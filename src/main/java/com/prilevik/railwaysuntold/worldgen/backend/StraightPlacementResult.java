package com.prilevik.railwaysuntold.worldgen.backend;

import net.minecraft.core.BlockPos;

/** Result of placing a straight track run. */
public class StraightPlacementResult {
    public final boolean success;
    /** True when the caller should retry the run (e.g. its chunks are not loaded yet). */
    public final boolean needsRetry;
    /** The last block of the placed run; null on failure or retry. */
    public final BlockPos endpoint;
    /** Blocks the run covers along its axis (0 on failure or retry). */
    public final int logicalLength;

    private StraightPlacementResult(boolean success, boolean needsRetry, BlockPos endpoint, int logicalLength) {
        this.success = success;
        this.needsRetry = needsRetry;
        this.endpoint = endpoint;
        this.logicalLength = logicalLength;
    }

    /** Definite failure with no retry. */
    public static StraightPlacementResult failure() {
        return new StraightPlacementResult(false, false, null, 0);
    }

    /** The caller should retry the run later. */
    public static StraightPlacementResult needsRetry() {
        return new StraightPlacementResult(false, true, null, 0);
    }

    public static StraightPlacementResult success(BlockPos endpoint, int logicalLength) {
        return new StraightPlacementResult(true, false, endpoint, logicalLength);
    }
}
