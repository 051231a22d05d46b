// Stand-in for Create's TrackGraphBounds: the box around a graph's nodes and curves in one dimension.
// Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.graph;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import com.simibubi.create.content.trains.track.BezierConnection;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class TrackGraphBounds {
    /** The box, or null when the graph has no node in the dimension. */
    @Nullable
    public AABB box;
    public final List<BezierConnection> beziers = new ArrayList<>();

    public TrackGraphBounds(TrackGraph graph, ResourceKey<Level> dimension) {
        for (TrackNodeLocation location : graph.getNodes()) {
            if (!dimension.equals(location.getDimension())) continue;
            include(location.getLocation());
            TrackNode node = graph.locateNode(location);
            for (TrackEdge edge : graph.getConnectionsFrom(node).values()) {
                if (edge.getTurn() == null || !edge.getTurn().isPrimary()) continue;
                beziers.add(edge.getTurn());
                for (int i = 0; i <= 8; i++) include(edge.getTurn().getPosition(i / 8.0));
            }
        }
        if (box != null) box = box.inflate(2);
    }

    private void include(Vec3 v) {
        AABB point = new AABB(v.x, v.y, v.z, v.x, v.y, v.z);
        box = box == null ? point : box.minmax(point);
    }
}
