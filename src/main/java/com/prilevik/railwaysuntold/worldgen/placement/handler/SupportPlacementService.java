package com.prilevik.railwaysuntold.worldgen.placement.handler;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.worldgen.backend.BezierConnectionResult;
import com.prilevik.railwaysuntold.worldgen.backend.BezierSegmentData;
import com.prilevik.railwaysuntold.worldgen.backend.TrackBackends;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.BezierSegmentExtractor;
import com.prilevik.railwaysuntold.worldgen.placement.PlacementDecision;
import com.prilevik.railwaysuntold.worldgen.placement.support.BridgeSchematicPlacer;
import com.prilevik.railwaysuntold.worldgen.placement.support.SupportRunEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Puts supports under freshly placed track: bridge decks (with railings and piers) where the
 * track crosses water or a drop, ground pillars under the rest of any elevated track.
 * Deck-row and pillar cadence continue from one segment to the next of the same head.
 * A BRIDGE decision always gets its deck.
 */
public final class SupportPlacementService {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final Map<TrackExpansionHead, BridgeSchematicPlacer.LineState> LINES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private SupportPlacementService() {
    }

    /** Supports under a placed bezier, from the backend's segment samples (or the curve's footprint). */
    public static void placeSupportsAlongBezier(PlacementContext ctx, BezierConnectionResult result, BlockPos start) {
        if (result == null || !result.success) {
            return;
        }
        List<BridgeSchematicPlacer.TrackPoint> points;
        if (!result.segments.isEmpty()) {
            points = fromSegments(result.segments);
        } else if (result.bezierConnection != null) {
            points = fromPositions(TrackBackends.curveFootprint(result.bezierConnection, start));
        } else if (result.actualEndpoint != null) {
            points = fromPositions(straightLine(start, result.actualEndpoint));
        } else {
            return;
        }
        place(ctx, points, SupportRunEngine.Profile.BEZIER);
    }

    /** Supports under a raw backend connection (e.g. one half of an S-curve). */
    public static void placeSupportsAlongRawBezier(PlacementContext ctx, Object connection, BlockPos start) {
        if (connection == null) {
            return;
        }
        List<BezierSegmentData> segments = BezierSegmentExtractor.extractSegments(connection);
        List<BridgeSchematicPlacer.TrackPoint> points = segments != null && !segments.isEmpty()
                ? fromSegments(segments)
                : fromPositions(TrackBackends.curveFootprint(connection, start));
        place(ctx, points, SupportRunEngine.Profile.BEZIER);
    }

    /** Supports under a placed straight run from {@code start} to {@code end} (both included). */
    public static void placeSupportsAlongStraight(PlacementContext ctx, BlockPos start, BlockPos end) {
        place(ctx, fromPositions(straightLine(start, end)), SupportRunEngine.Profile.STRAIGHT);
    }

    private static void place(PlacementContext ctx, List<BridgeSchematicPlacer.TrackPoint> points,
                              SupportRunEngine.Profile profile) {
        if (points.isEmpty()) {
            return;
        }
        PlacementDecision decision = ctx.decision();
        if (decision != null && decision.getType() == PlacementDecision.Type.BRIDGE) {
            profile = profile.forced();
        }
        BridgeSchematicPlacer.LineState line = ctx.head() == null ? new BridgeSchematicPlacer.LineState()
                : LINES.computeIfAbsent(ctx.head(), h -> new BridgeSchematicPlacer.LineState());
        boolean decked = BridgeSchematicPlacer.placeAlong(ctx.level(), points, profile, line);
        if (decked) {
            LOGGER.debug("[SUPPORTS] Bridge deck placed along {} points from {}", points.size(), points.get(0).pos());
        }
    }

    private static List<BridgeSchematicPlacer.TrackPoint> fromSegments(List<BezierSegmentData> segments) {
        List<BridgeSchematicPlacer.TrackPoint> points = new ArrayList<>(segments.size());
        for (BezierSegmentData segment : segments) {
            points.add(new BridgeSchematicPlacer.TrackPoint(segment.position(), segment.derivative(), segment.normal()));
        }
        return points;
    }

    /** Points at block centres, each with the tangent toward its neighbours. */
    private static List<BridgeSchematicPlacer.TrackPoint> fromPositions(@Nullable List<BlockPos> positions) {
        if (positions == null || positions.isEmpty()) {
            return List.of();
        }
        List<BridgeSchematicPlacer.TrackPoint> points = new ArrayList<>(positions.size());
        for (int i = 0; i < positions.size(); i++) {
            BlockPos prev = positions.get(Math.max(0, i - 1));
            BlockPos next = positions.get(Math.min(positions.size() - 1, i + 1));
            Vec3 tangent = new Vec3(next.getX() - prev.getX(), next.getY() - prev.getY(), next.getZ() - prev.getZ());
            BlockPos pos = positions.get(i);
            points.add(new BridgeSchematicPlacer.TrackPoint(
                    new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5), tangent, null));
        }
        return points;
    }

    /** Block positions from {@code start} to {@code end}, one per block along the longer axis. */
    private static List<BlockPos> straightLine(BlockPos start, BlockPos end) {
        int dx = end.getX() - start.getX();
        int dy = end.getY() - start.getY();
        int dz = end.getZ() - start.getZ();
        int steps = Math.max(Math.abs(dx), Math.abs(dz));
        List<BlockPos> line = new ArrayList<>(steps + 1);
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : (double) i / steps;
            line.add(new BlockPos(start.getX() + (int) Math.round(dx * t), start.getY() + (int) Math.round(dy * t),
                    start.getZ() + (int) Math.round(dz * t)));
        }
        return line;
    }
}
