package com.prilevik.railwaysuntold.worldgen.backend;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/** Result of placing or configuring a station block through {@link StationOps}. */
public class StationPlacementResult {
    public final boolean success;
    /** The station block; null on failure. */
    @Nullable
    public final BlockPos stationPosition;
    /** The name given to the station; null on failure. */
    @Nullable
    public final String stationName;
    /** Why placement failed; null on success. */
    @Nullable
    public final String failureReason;

    private StationPlacementResult(boolean success, @Nullable BlockPos stationPosition,
                                   @Nullable String stationName, @Nullable String failureReason) {
        this.success = success;
        this.stationPosition = stationPosition;
        this.stationName = stationName;
        this.failureReason = failureReason;
    }

    public static StationPlacementResult success(BlockPos stationPosition, String stationName) {
        return new StationPlacementResult(true, stationPosition, stationName, null);
    }

    public static StationPlacementResult failure(String reason) {
        return new StationPlacementResult(false, null, null, reason);
    }
}
