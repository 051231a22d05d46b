// Stand-in for Create's SignalPropagator: keeps signal blocks whole when the graph changes. A node inserted into
// track gets, on its edges, the signal block the neighbouring edges belong to. Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.signal;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;

/**
 * A new node's edges, and their reverses, take a signal group only when the neighbours' further
 * edges carry exactly one group between them. Edges that already have a group keep it.
 */
public final class SignalPropagator {
    private SignalPropagator() {}

    public static void notifySignalsOfNewNode(TrackGraph graph, TrackNode node) {
        Map<TrackNode, TrackEdge> connections = graph.getConnectionsFrom(node);
        Set<UUID> groups = new HashSet<>();
        for (TrackNode neighbour : connections.keySet()) {
            for (Map.Entry<TrackNode, TrackEdge> further : graph.getConnectionsFrom(neighbour).entrySet()) {
                if (further.getKey() == node) continue;
                UUID group = further.getValue().getEdgeData().singleSignalGroup;
                if (group != null) groups.add(group);
            }
        }
        if (groups.size() != 1) return;
        UUID group = groups.iterator().next();
        for (Map.Entry<TrackNode, TrackEdge> entry : connections.entrySet()) {
            TrackEdge edge = entry.getValue();
            TrackEdge back = graph.getConnectionsFrom(entry.getKey()).get(node);
            if (edge.getEdgeData().singleSignalGroup != null) continue;
            edge.getEdgeData().singleSignalGroup = group;
            if (back != null) {
                back.getEdgeData().singleSignalGroup = group;
                Create.RAILWAYS.sync.edgeDataChanged(graph, node, entry.getKey(), edge, back);
            } else {
                Create.RAILWAYS.sync.edgeDataChanged(graph, node, entry.getKey(), edge);
            }
        }
    }
}
