package com.prilevik.railwaysuntold.worldgen.placement.placer;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.worldgen.backend.BezierConnectionResult;
import com.prilevik.railwaysuntold.worldgen.terrain.clearing.ClearingTypes;
import com.prilevik.railwaysuntold.worldgen.terrain.clearing.DeferredTerrainClearer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * Queues deferred terrain clearing for whatever a bezier placement actually put down: the
 * curve itself when the backend returned a connection handle, the straight run when it reported
 * an endpoint, or the partial straight approach of a placement that must be retried.
 */
public final class PlacementClearingQueue {

    private static final Logger LOGGER = LogUtils.getLogger();

    private PlacementClearingQueue() {
    }

    /** Queues clearing for the track the request placed; nothing is queued when nothing was placed. */
    public static void queueClearingFor(ServerLevel level, BezierPlacementRequest request,
                                        BezierConnectionResult result) {
        if (result == null) {
            return;
        }
        if (result.success && result.bezierConnection != null) {
            ClearingTypes.ClearingRequest clearing = ClearingTypes.ClearingRequest.builder(request.start, request.config)
                    .villageBounds(ClearingTypes.findNearbyVillageBounds(level, request.start, request.end))
                    .build();
            DeferredTerrainClearer.queueBezierClearing(level, result.bezierConnection, clearing, null);
            return;
        }
        BlockPos straightEnd = result.success
                ? (result.actualEndpoint != null ? result.actualEndpoint : request.end)
                : result.partialStraightEndpoint;
        if (straightEnd == null || straightEnd.equals(request.start)) {
            return;
        }
        LOGGER.debug("[CLEARING] Queued straight clearing {} -> {} for {}", request.start, straightEnd, request);
        DeferredTerrainClearer.queueStraightClearing(level, request.start, straightEnd, request.startDirection, 0, null);
    }
}
