package com.prilevik.railwaysuntold.worldgen.placement.handler;

import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;

/**
 * Executes placement decisions of one {@link PlacementDecision.Type}.
 */
public interface PlacementExecutor {

    /**
     * The placement kind this executor handles.
     * @return the placement kind handled by this executor
     */
    PlacementDecision.Type getType();

    /**
     * Attempts to place the structure described by the context.
     *
     * @param context the placement context
     * @return the placement outcome
     */
    HandlerResult handle(PlacementContext context);
}
