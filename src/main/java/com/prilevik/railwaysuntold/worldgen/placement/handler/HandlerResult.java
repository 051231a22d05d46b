package com.prilevik.railwaysuntold.worldgen.placement.handler;

/**
 * Outcome of a {@link PlacementExecutor}. No executor is implemented, so it holds nothing yet.
 */
public final class HandlerResult {

    private HandlerResult() {}
}
