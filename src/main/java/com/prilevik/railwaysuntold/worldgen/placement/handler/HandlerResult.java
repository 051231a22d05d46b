package com.prilevik.railwaysuntold.worldgen.placement.handler;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Outcome of a {@link PlacementExecutor}: placed (with where the track now ends and its heading
 * there), to be retried later (e.g. chunks not ready), or failed.
 */
public record HandlerResult(Status status, @Nullable BlockPos endPosition, @Nullable Direction endDirection,
                            @Nullable String reason) {

    /** Kinds of outcome. */
    public enum Status { PLACED, RETRY, FAILED }

    public static HandlerResult placed(BlockPos endPosition, Direction endDirection) {
        return new HandlerResult(Status.PLACED, endPosition.immutable(), endDirection, null);
    }

    public static HandlerResult retry(String reason) {
        return new HandlerResult(Status.RETRY, null, null, reason);
    }

    public static HandlerResult failed(String reason) {
        return new HandlerResult(Status.FAILED, null, null, reason);
    }

    public boolean needsRetry() {
        return status == Status.RETRY;
    }
}
