/*
 * Places one planned companion segment in the world, choosing a routine by the spec's record type.
 * Each routine places track through the active backend under the head's id. It then queues
 * deferred terrain clearing, and supports where they apply. A false return means the placement
 * failed. An S-curve on a backend other than Create returns true without placing anything.
 */
package com.prilevik.railwaysuntold.worldgen.placement.companion;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.worldgen.backend.BezierConnectionResult;
import com.prilevik.railwaysuntold.worldgen.backend.StraightPlacementResult;
import com.prilevik.railwaysuntold.worldgen.backend.TrackBackends;
import com.prilevik.railwaysuntold.worldgen.integration.create.SCurve45TrackPlacer;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.BezierSegmentExtractor;
import com.prilevik.railwaysuntold.worldgen.placement.handler.PlacementContext;
import com.prilevik.railwaysuntold.worldgen.placement.handler.SupportPlacementService;
import com.prilevik.railwaysuntold.worldgen.placement.placer.BezierPlacementRequest;
import com.prilevik.railwaysuntold.worldgen.placement.placer.PlacementClearingQueue;
import com.prilevik.railwaysuntold.worldgen.terrain.clearing.ClearingTypes;
import com.prilevik.railwaysuntold.worldgen.terrain.clearing.DeferredTerrainClearer;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Executes one {@link CompanionSegmentSpec} as companion-owned track
 * connections.
 *
 * <p>Bezier companions delegate to {@code TrackBackends.placeCurve}, the same
 * backend the placers use. Raw-connection segments (S-curve) queue their own
 * deferred terrain clearing per connection.
 */
public final class CompanionSegmentExecutor {

    private CompanionSegmentExecutor() {
    }

    /**
     * Executes the spec for the given head. Returns true on success.
     */
    public static boolean execute(ServerLevel level, CompanionSegmentSpec spec, UUID headId,
                                  RailwaysUntoldConfig config, PlacementContext ctx) {
        // Pattern matching covers the three spec records. A null spec fails every check and
        // reaches the throw below, so its message ends in "null".
        if (spec instanceof CompanionSegmentSpec.Straight straight) {
            return executeStraight(level, straight, headId);
        }
        if (spec instanceof CompanionSegmentSpec.Bezier bezier) {
            return executeBezier(level, bezier, headId, config, ctx);
        }
        if (spec instanceof CompanionSegmentSpec.SCurve scurve) {
            return executeSCurve(level, scurve, headId, config, ctx);
        }
        throw new IllegalArgumentException("Unknown companion segment spec: " + spec);
    }

    private static boolean executeStraight(ServerLevel level, CompanionSegmentSpec.Straight spec,
                                           UUID headId) {
        // The head id marks these connections as belonging to that head's companion, not to its
        // primary track.
        StraightPlacementResult result = TrackBackends.placeStraightAuxiliary(
                level, spec.start(), spec.end(), spec.direction(), headId);
        if (!result.success) {
            return false;
        }
        // Clearing runs to the endpoint the backend reports rather than to spec.end(), so the
        // cleared run follows the track that was actually laid.
        DeferredTerrainClearer.queueStraightClearing(level, spec.start(), result.endpoint,
                spec.direction(), 0, null);
        return true;
    }

    private static boolean executeBezier(ServerLevel level, CompanionSegmentSpec.Bezier spec,
                                         UUID headId, RailwaysUntoldConfig config,
                                         PlacementContext ctx) {
        // Auxiliary ownership tags this bezier as companion track, matching what
        // placeStraightAuxiliary does for straights. The planner's elevation change is carried
        // through unchanged.
        BezierPlacementRequest request = BezierPlacementRequest.builder(
                        spec.start(), spec.end(), spec.startDirection(), spec.endDirection())
                .elevationChange(spec.elevationChange())
                .config(config)
                .headId(headId)
                .auxiliaryOwnership()
                .build();
        BezierConnectionResult result = TrackBackends.placeCurve(level, request);
        // Clearing is queued whether or not the placement succeeded.
        PlacementClearingQueue.queueClearingFor(level, request, result);
        if (!result.success) {
            return false;
        }
        // Supports are added only when the spec asks for them and a context is available. With a
        // null context the segment still counts as a success, just without supports.
        if (spec.withSupports() && ctx != null) {
            SupportPlacementService.placeSupportsAlongBezier(ctx, result, spec.start());
        }
        return true;
    }

    private static boolean executeSCurve(ServerLevel level, CompanionSegmentSpec.SCurve spec,
                                         UUID headId, RailwaysUntoldConfig config,
                                         PlacementContext ctx) {
        if (!"create".equals(TrackBackends.active().id())) {
            // S-curve placement needs the Create backend; other backends skip it
            // without counting a failure.
            return true;
        }
        SCurve45TrackPlacer.SCurve45Result result = SCurve45TrackPlacer.place(
                level, spec.start(), spec.direction(), spec.radius(),
                spec.diagonalLength(), spec.shiftLeft(), spec.elevationChange(),
                headId, true);
        if (!result.success) {
            return false;
        }
        // The clearing request needs a concrete config, so a null config falls back to the default
        // here. The bezier path instead passes the config through as given.
        RailwaysUntoldConfig clearingConfig = config != null ? config : RailwaysUntoldConfig.getDefault();
        // An S-curve can come back as several raw connections. Each one gets its own clearing
        // request, with nearby village bounds taken from that connection's own span.
        for (Object connection : result.connections) {
            BezierSegmentExtractor.BezierEndpoints endpoints =
                    BezierSegmentExtractor.extractEndpoints(connection);
            // If the endpoints can't be extracted from a connection, the span falls back to the
            // spec start and the overall result endpoint, covering the whole S-curve.
            BlockPos connStart = endpoints != null ? endpoints.first() : spec.start();
            BlockPos connEnd = endpoints != null ? endpoints.second() : result.endpoint;
            ClearingTypes.ClearingRequest clearingRequest = ClearingTypes.ClearingRequest.builder(
                            connStart, clearingConfig)
                    .villageBounds(ClearingTypes.findNearbyVillageBounds(level, connStart, connEnd))
                    .build();
            DeferredTerrainClearer.queueBezierClearing(level, connection, clearingRequest, null);
            if (ctx != null) {
                // S-curve specs carry no supports flag, so every connection gets supports whenever
                // a context exists.
                SupportPlacementService.placeSupportsAlongRawBezier(ctx, connection, connStart);
            }
        }
        return true;
    }
}
