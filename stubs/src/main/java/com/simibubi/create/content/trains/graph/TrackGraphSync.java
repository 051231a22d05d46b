// Stand-in for Create's TrackGraphSync: collects the graph changes Create sends to clients. No client track
// graph exists here, so the changes are kept in order for whoever reads them. Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.graph;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.simibubi.create.content.trains.signal.TrackEdgePoint;

public class TrackGraphSync {

    /** One change to send: its kind, the graph, and what it names (node ids, point id). */
    public record Change(Kind kind, UUID graphId, int node1, int node2, UUID pointId) {}

    public enum Kind { NODE_ADDED, NODE_REMOVED, EDGE_ADDED, EDGE_DATA_CHANGED, POINT_ADDED, POINT_REMOVED, GRAPH_REMOVED }

    private final List<Change> pending = new ArrayList<>();

    public void nodeAdded(TrackGraph graph, TrackNode node) {
        pending.add(new Change(Kind.NODE_ADDED, graph.id, node.getNetId(), -1, null));
    }

    public void nodeRemoved(TrackGraph graph, TrackNode node) {
        pending.add(new Change(Kind.NODE_REMOVED, graph.id, node.getNetId(), -1, null));
    }

    public void edgeAdded(TrackGraph graph, TrackNode node1, TrackNode node2, TrackEdge edge) {
        pending.add(new Change(Kind.EDGE_ADDED, graph.id, node1.getNetId(), node2.getNetId(), null));
    }

    public void edgeDataChanged(TrackGraph graph, TrackNode node1, TrackNode node2, TrackEdge edge) {
        pending.add(new Change(Kind.EDGE_DATA_CHANGED, graph.id, node1.getNetId(), node2.getNetId(), null));
    }

    public void edgeDataChanged(TrackGraph graph, TrackNode node1, TrackNode node2, TrackEdge edge, TrackEdge edge2) {
        edgeDataChanged(graph, node1, node2, edge);
        edgeDataChanged(graph, node2, node1, edge2);
    }

    public void pointAdded(TrackGraph graph, TrackEdgePoint point) {
        pending.add(new Change(Kind.POINT_ADDED, graph.id, -1, -1, point.getId()));
    }

    public void pointRemoved(TrackGraph graph, TrackEdgePoint point) {
        pending.add(new Change(Kind.POINT_REMOVED, graph.id, -1, -1, point.getId()));
    }

    public void graphRemoved(TrackGraph graph) {
        pending.removeIf(c -> c.graphId().equals(graph.id));
        pending.add(new Change(Kind.GRAPH_REMOVED, graph.id, -1, -1, null));
    }

    /** Hands over the changes collected so far and starts a new batch (Create does this once a tick). */
    public List<Change> finish() {
        List<Change> sent = new ArrayList<>(pending);
        pending.clear();
        return sent;
    }
}
