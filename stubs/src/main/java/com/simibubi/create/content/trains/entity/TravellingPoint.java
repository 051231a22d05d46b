// Stand-in for Create's TravellingPoint: a point riding the graph (a bogey's wheel): the edge it is on and
// how far along. Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.entity;

import java.util.Map;

import javax.annotation.Nullable;

import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import net.minecraft.nbt.CompoundTag;

import net.minecraft.world.phys.Vec3;

public class TravellingPoint {
    public TrackNode node1;
    public TrackNode node2;
    public TrackEdge edge;
    /** Distance from node1 along the edge, in blocks. */
    public double position;
    public boolean upsideDown;
    /** Set when the point ran into the end of the track. */
    public boolean blocked;

    public TravellingPoint(TrackNode node1, TrackNode node2, TrackEdge edge, double position, boolean upsideDown) {
        this.node1 = node1;
        this.node2 = node2;
        this.edge = edge;
        this.position = position;
        this.upsideDown = upsideDown;
    }

    public Vec3 getPosition(@Nullable TrackGraph graph) {
        double length = edge.getLength();
        return edge.getPosition(graph, length <= 0 ? 0 : position / length);
    }

    /**
     * Moves the point by distance (negative: backwards), over nodes onto the edge that runs on most straight;
     * stops at the end of the track. Returns the distance travelled.
     */
    public double travel(TrackGraph graph, double distance) {
        double start = position;
        double travelled = 0;
        position += distance;
        blocked = false;
        while (position > edge.getLength()) {
            double rest = position - edge.getLength();
            travelled += edge.getLength() - start;
            TrackEdge next = straightest(graph, node2, node1, edge.getDirection(false));
            if (next == null) {
                position = edge.getLength();
                blocked = true;
                return travelled;
            }
            node1 = next.node1;
            node2 = next.node2;
            edge = next;
            position = rest;
            start = 0;
        }
        while (position < 0) {
            double rest = -position;
            travelled -= start;
            TrackEdge previous = straightest(graph, node1, node2, edge.getDirection(true).scale(-1));
            if (previous == null) {
                position = 0;
                blocked = true;
                return travelled;
            }
            TrackEdge onto = graph.getConnectionsFrom(previous.node2).get(node1);
            if (onto == null) {
                position = 0;
                blocked = true;
                return travelled;
            }
            node2 = node1;
            node1 = onto.node1;
            edge = onto;
            position = edge.getLength() - rest;
            start = edge.getLength();
        }
        return travelled + position - start;
    }

    /** The point as its train saves it: the edge by its nodes' locations and the distance along it. */
    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.put("Node1", node1.getLocation().write());
        tag.put("Node2", node2.getLocation().write());
        tag.putDouble("Position", position);
        tag.putBoolean("UpsideDown", upsideDown);
        return tag;
    }

    /** The point write saved, on the graph's edge between those nodes; null when the graph has no such edge. */
    @Nullable
    public static TravellingPoint read(CompoundTag tag, TrackGraph graph) {
        TrackNode node1 = graph.locateNode(TrackNodeLocation.read(tag.getCompound("Node1")));
        TrackNode node2 = graph.locateNode(TrackNodeLocation.read(tag.getCompound("Node2")));
        TrackEdge edge = node1 == null || node2 == null ? null : graph.getConnectionsFrom(node1).get(node2);
        return edge == null ? null : new TravellingPoint(node1, node2, edge, tag.getDouble("Position"), tag.getBoolean("UpsideDown"));
    }

    /** The edge leaving node (not back to cameFrom) whose start best follows the heading. */
    @Nullable
    private static TrackEdge straightest(TrackGraph graph, TrackNode node, TrackNode cameFrom, Vec3 heading) {
        TrackEdge best = null;
        double bestDot = 0;
        for (Map.Entry<TrackNode, TrackEdge> entry : graph.getConnectionsFrom(node).entrySet()) {
            if (entry.getKey() == cameFrom) continue;
            double dot = entry.getValue().getDirection(true).dot(heading);
            if (best == null || dot > bestDot) {
                best = entry.getValue();
                bestDot = dot;
            }
        }
        return best != null && bestDot > 0 ? best : null;
    }
}
