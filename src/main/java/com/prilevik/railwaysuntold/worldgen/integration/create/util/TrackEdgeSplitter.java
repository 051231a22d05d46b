/*
 * Inserts a node into a straight Create track edge at a given position, leaving two shorter edges,
 * and keeps clients in step. split gathers edge facts and train checks, then asks
 * GraphSurgeryPolicy for a verdict. It rebuilds discovered locations for both endpoints and the
 * middle, and changes the graph only when those locations resolve back to the same endpoint nodes.
 * A node that already sits at the split position is returned unchanged. After the long edge is
 * removed, n1's sync record is rebuilt and its other edges are re-sent, so the order of sync calls
 * matters.
 */
package com.prilevik.railwaysuntold.worldgen.integration.create.util;

import com.mojang.logging.LogUtils;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.EdgeData;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphSync;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.signal.SignalPropagator;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;
import com.simibubi.create.content.trains.track.TrackMaterial;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class TrackEdgeSplitter {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private TrackEdgeSplitter() {}

    /**
     * middleNode is null on refusal. It is set when the split went ahead or a node already existed
     * at the position.
     */
    public record SplitResult(GraphSurgeryPolicy.SplitVerdict verdict, TrackNode middleNode) {

        public boolean succeeded() {
            return verdict == GraphSurgeryPolicy.SplitVerdict.OK && middleNode != null;
        }

        static SplitResult refused(GraphSurgeryPolicy.SplitVerdict verdict) {
            return new SplitResult(verdict, null);
        }
    }

    public static SplitResult split(ServerLevel level, TrackGraph graph, TrackNode n1, TrackNode n2,
                                    Vec3 splitPos, Direction axis) {
        // Missing inputs have no verdict of their own and are reported as NO_STRAIGHT_EDGE.
        if (graph == null || n1 == null || n2 == null || splitPos == null) {
            return SplitResult.refused(GraphSurgeryPolicy.SplitVerdict.NO_STRAIGHT_EDGE);
        }
        // Both directed edges must exist and have no turn for the edge to count as straight.
        TrackEdge forward = graph.getConnectionsFrom(n1).get(n2);
        TrackEdge backward = graph.getConnectionsFrom(n2).get(n1);
        boolean bothStraight = forward != null && backward != null
            && forward.getTurn() == null && backward.getTurn() == null;
        // Occupancy is read only when both edges are straight, since otherwise either edge may be
        // null.
        boolean occupied = bothStraight
            && (carriesPointsOrIntersections(forward) || carriesPointsOrIntersections(backward));
        GraphSurgeryPolicy.SplitVerdict verdict = GraphSurgeryPolicy.decideSplit(
            bothStraight,
            occupied,
            GraphTrainGuard.anyTrainTravellingOn(graph, n1, n2),
            GraphTrainGuard.anyTrainPathUses(graph, n1, n2),
            GraphTrainGuard.anyTrainWithin(level.dimension(),
                n1.getLocation().getLocation(), n2.getLocation().getLocation(),
                GraphTrainGuard.TRAIN_CLEARANCE));
        if (verdict != GraphSurgeryPolicy.SplitVerdict.OK) {
            LOGGER.trace("[GraphSplit] Refusing split of {} - {} at {}: {}",
                n1.getLocation(), n2.getLocation(), splitPos, verdict);
            return SplitResult.refused(verdict);
        }

        TrackMaterial material = forward.getTrackMaterial();
        Vec3 axisVec = Vec3.atLowerCornerOf(axis.getNormal());
        // The endpoint locations face opposite ways along the axis: n1 against it and n2 with it.
        TrackNodeLocation.DiscoveredLocation discN1 = discoveredAt(level, n1, axisVec.scale(-1.0), material);
        TrackNodeLocation.DiscoveredLocation discN2 = discoveredAt(level, n2, axisVec, material);
        // The middle node takes n1's normal, or straight up when n1 has none.
        Vec3 midNormal = n1.getNormal() != null ? n1.getNormal() : UP;
        TrackNodeLocation.DiscoveredLocation discMid = new TrackNodeLocation.DiscoveredLocation(level, splitPos)
            .withDirection(axisVec)
            .withNormal(midNormal)
            .materialA(material)
            .materialB(material);

        // The rebuilt locations must find the very same nodes; otherwise the connectNodes calls
        // below would target other nodes. In that case the split is deferred.
        if (graph.locateNode(discN1) != n1 || graph.locateNode(discN2) != n2) {
            LOGGER.trace("[GraphSplit] Endpoint keys did not round-trip for {} - {}, deferring",
                n1.getLocation(), n2.getLocation());
            return SplitResult.refused(GraphSurgeryPolicy.SplitVerdict.NO_STRAIGHT_EDGE);
        }

        // A node already at the split position is reused, and the graph is left untouched.
        if (graph.locateNode(discMid) != null) {
            return new SplitResult(GraphSurgeryPolicy.SplitVerdict.OK, graph.locateNode(discMid));
        }

        TrackGraphSync sync = Create.RAILWAYS.sync;
        // n1 is announced as removed and then added again around the disconnect, rebuilding its
        // sync record. Its surviving edges are re-sent afterwards by reannounceOtherEdges.
        sync.nodeRemoved(graph, n1);
        graph.disconnectNodes(n1, n2);
        graph.markDirty();
        sync.nodeAdded(graph, n1);
        graph.createNodeIfAbsent(discMid);
        TrackNode mid = graph.locateNode(discMid);
        if (mid == null) {
            // If the middle node cannot be found, the long edge is reconnected and n1's other
            // edges are re-sent, skipping n2.
            LOGGER.warn("[GraphSplit] Middle node vanished after creation at {} - restoring long edge", splitPos);
            graph.connectNodes(level, discN1, discN2, null);
            reannounceOtherEdges(graph, sync, n1, n2);
            return SplitResult.refused(GraphSurgeryPolicy.SplitVerdict.NO_STRAIGHT_EDGE);
        }
        // Both halves are connected with a null turn argument, so each becomes a straight edge.
        graph.connectNodes(level, discN1, discMid, null);
        graph.connectNodes(level, discMid, discN2, null);

        // mid is skipped here, and every other neighbour of n1 is re-sent.
        reannounceOtherEdges(graph, sync, n1, mid);
        SignalPropagator.notifySignalsOfNewNode(graph, mid);
        LOGGER.trace("[GraphSplit] Split {} - {} at {} in graph {}",
            n1.getLocation(), n2.getLocation(), splitPos, graph.id);
        return new SplitResult(GraphSurgeryPolicy.SplitVerdict.OK, mid);
    }

    /**
     * An edge carrying any edge point or intersection counts as occupied.
     */
    private static boolean carriesPointsOrIntersections(TrackEdge edge) {
        EdgeData data = edge.getEdgeData();
        return data.hasPoints() || !data.getIntersections().isEmpty();
    }

    private static void reannounceOtherEdges(TrackGraph graph, TrackGraphSync sync, TrackNode node, TrackNode skip) {
        // Works on a snapshot of n1's connections rather than the live map. Each neighbour except
        // skip gets its outgoing edge, its reverse edge if any, their edge data and all their edge
        // points re-sent.
        List<Map.Entry<TrackNode, TrackEdge>> survivors = new ArrayList<>(graph.getConnectionsFrom(node).entrySet());
        for (Map.Entry<TrackNode, TrackEdge> entry : survivors) {
            TrackNode other = entry.getKey();
            if (other == skip) {
                continue;
            }
            TrackEdge outgoing = entry.getValue();
            TrackEdge incoming = graph.getConnectionsFrom(other).get(node);
            // Edges are announced before their data. The two-edge form of edgeDataChanged is used
            // only when a reverse edge exists.
            sync.edgeAdded(graph, node, other, outgoing);
            if (incoming != null) {
                sync.edgeAdded(graph, other, node, incoming);
                sync.edgeDataChanged(graph, node, other, outgoing, incoming);
            } else {
                sync.edgeDataChanged(graph, node, other, outgoing);
            }
            announcePoints(sync, graph, outgoing);
            if (incoming != null) {
                announcePoints(sync, graph, incoming);
            }
        }
    }

    private static void announcePoints(TrackGraphSync sync, TrackGraph graph, TrackEdge edge) {
        for (TrackEdgePoint point : edge.getEdgeData().getPoints()) {
            sync.pointAdded(graph, point);
        }
    }

    /**
     * Builds a discovered location that should resolve to the node's key. The stored location
     * includes the y offset, so it is subtracted at 16 pixels per block and passed separately
     * through withYOffset. Example: y 64.5 with an offset of 8 gives a base y of 64.0.
     */
    public static TrackNodeLocation.DiscoveredLocation discoveredAt(ServerLevel level, TrackNode node,
                                                                    Vec3 direction, TrackMaterial material) {
        TrackNodeLocation location = node.getLocation();
        Vec3 base = location.getLocation().subtract(0.0, location.yOffsetPixels / 16.0, 0.0);
        TrackNodeLocation.DiscoveredLocation discovered = new TrackNodeLocation.DiscoveredLocation(level, base)
            .withYOffset(location.yOffsetPixels)
            .withDirection(direction)
            .withNormal(node.getNormal() != null ? node.getNormal() : UP);
        return discovered.materialA(material).materialB(material);
    }
}
