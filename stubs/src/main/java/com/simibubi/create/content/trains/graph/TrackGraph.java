// Stand-in for Create's TrackGraph: one connected track network: nodes by location, edges between them and
// the edge points (stations, signals) placed on them. Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.content.trains.track.BezierConnection;
import com.simibubi.create.content.trains.track.TrackMaterial;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

/**
 * Holds a track network as nodes keyed by location, per-node maps of outgoing edges (one edge
 * object per direction) and edge points keyed by id; each change ends in markDirty so Create's
 * railway data gets saved. Unlike Create's TrackGraph, which saves every kind of edge point with
 * its edge data, this stub's write and read keep only stations, so signals and other points do not
 * survive a save and reload.
 */
public class TrackGraph {
    private static final AtomicInteger NET_IDS = new AtomicInteger();

    public UUID id;
    private final Map<TrackNodeLocation, TrackNode> nodes = new LinkedHashMap<>();
    private final Map<TrackNode, Map<TrackNode, TrackEdge>> connectionsByNode = new HashMap<>();
    private final Map<UUID, TrackEdgePoint> points = new LinkedHashMap<>();

    public TrackGraph() {
        this(UUID.randomUUID());
    }

    public TrackGraph(UUID id) {
        this.id = id;
    }

    // Nodes

    /** The node at the location (the location's dimension and offset included), or null. */
    @Nullable
    public TrackNode locateNode(TrackNodeLocation location) {
        return nodes.get(location);
    }

    /** Adds a node at the location unless one is there; returns whether one was added. */
    public boolean createNodeIfAbsent(TrackNodeLocation.DiscoveredLocation location) {
        if (nodes.containsKey(location)) return false;
        Vec3 normal = location.getNormal() != null ? location.getNormal() : new Vec3(0, 1, 0);
        addNode(new TrackNode(location.copy(), NET_IDS.incrementAndGet(), normal));
        return true;
    }

    void addNode(TrackNode node) {
        nodes.put(node.getLocation(), node);
        Create.RAILWAYS.sync.nodeAdded(this, node);
        markDirty();
    }

    /** Removes the node, its edges in both directions and the edge points on them. */
    public boolean removeNode(@Nullable LevelAccessor level, TrackNodeLocation location) {
        TrackNode removed = nodes.remove(location);
        if (removed == null) return false;
        Map<TrackNode, TrackEdge> connections = connectionsByNode.remove(removed);
        if (connections != null) {
            for (Map.Entry<TrackNode, TrackEdge> entry : connections.entrySet()) {
                dropPoints(entry.getValue());
                Map<TrackNode, TrackEdge> back = connectionsByNode.get(entry.getKey());
                if (back != null) {
                    TrackEdge reverse = back.remove(removed);
                    if (reverse != null) dropPoints(reverse);
                }
            }
        }
        markDirty();
        return true;
    }

    private void dropPoints(TrackEdge edge) {
        for (TrackEdgePoint point : new ArrayList<>(edge.getEdgeData().getPoints())) {
            points.remove(point.getId());
            point.onRemovedFromGraph(this);
        }
        edge.getEdgeData().getPoints().clear();
    }

    public Set<TrackNodeLocation> getNodes() { return nodes.keySet(); }

    public boolean isEmpty() { return nodes.isEmpty(); }

    // Edges

    public Map<TrackNode, TrackEdge> getConnectionsFrom(@Nullable TrackNode node) {
        if (node == null) return new HashMap<>();
        Map<TrackNode, TrackEdge> connections = connectionsByNode.get(node);
        return connections != null ? connections : new HashMap<>();
    }

    @Nullable
    public TrackEdge getConnection(Couple<TrackNode> nodes) {
        return getConnectionsFrom(nodes.getFirst()).get(nodes.getSecond());
    }

    /**
     * Joins the nodes at two locations (added if absent) with an edge each way: straight, or along the curve
     * (given from the first location; the way back uses its secondary). Crossings with other edges of the
     * graph at the same height are recorded on both.
     */
    public void connectNodes(LevelAccessor level, TrackNodeLocation.DiscoveredLocation location,
                             TrackNodeLocation.DiscoveredLocation location2, @Nullable BezierConnection turn) {
        createNodeIfAbsent(location);
        createNodeIfAbsent(location2);
        TrackNode node1 = nodes.get(location);
        TrackNode node2 = nodes.get(location2);
        TrackMaterial material = turn != null ? turn.getMaterial()
            : location2.materialA != null ? location2.materialA
            : location.materialB != null ? location.materialB : TrackMaterial.ANDESITE;
        TrackEdge edge = new TrackEdge(node1, node2, turn, material);
        TrackEdge edge2 = new TrackEdge(node2, node1, turn != null ? turn.secondary() : null, material);
        putConnection(node1, node2, edge);
        putConnection(node2, node1, edge2);
        TrackEdgeIntersections.record(this, edge, edge2);
        Create.RAILWAYS.sync.edgeAdded(this, node1, node2, edge);
        Create.RAILWAYS.sync.edgeAdded(this, node2, node1, edge2);
        markDirty();
    }

    /** Removes the edges between two nodes (both ways); the nodes stay. */
    public void disconnectNodes(TrackNode node1, TrackNode node2) {
        Map<TrackNode, TrackEdge> from1 = connectionsByNode.get(node1);
        Map<TrackNode, TrackEdge> from2 = connectionsByNode.get(node2);
        TrackEdge edge = from1 != null ? from1.remove(node2) : null;
        TrackEdge edge2 = from2 != null ? from2.remove(node1) : null;
        if (edge != null) TrackEdgeIntersections.forget(this, edge);
        if (edge2 != null) TrackEdgeIntersections.forget(this, edge2);
        markDirty();
    }

    public boolean putConnection(TrackNode node1, TrackNode node2, TrackEdge edge) {
        return connectionsByNode.computeIfAbsent(node1, n -> new LinkedHashMap<>()).put(node2, edge) == null;
    }

    /** All edges of the graph, one per direction. */
    public List<TrackEdge> getEdges() {
        List<TrackEdge> edges = new ArrayList<>();
        connectionsByNode.values().forEach(m -> edges.addAll(m.values()));
        return edges;
    }

    // Edge points

    /** Puts the point on the edge its location names (both directions). */
    public void addPoint(TrackEdgePoint point) {
        points.put(point.getId(), point);
        TrackNode node1 = locateNode(point.edgeLocation.getFirst());
        TrackNode node2 = locateNode(point.edgeLocation.getSecond());
        TrackEdge edge = getConnection(Couple.create(node1, node2));
        TrackEdge edge2 = getConnection(Couple.create(node2, node1));
        if (edge != null) edge.getEdgeData().addPoint(point);
        if (edge2 != null) edge2.getEdgeData().addPoint(point);
        markDirty();
    }

    public void removePoint(TrackEdgePoint point) {
        points.remove(point.getId());
        TrackNode node1 = locateNode(point.edgeLocation.getFirst());
        TrackNode node2 = locateNode(point.edgeLocation.getSecond());
        TrackEdge edge = getConnection(Couple.create(node1, node2));
        TrackEdge edge2 = getConnection(Couple.create(node2, node1));
        if (edge != null) edge.getEdgeData().removePoint(point);
        if (edge2 != null) edge2.getEdgeData().removePoint(point);
        markDirty();
    }

    @Nullable
    public TrackEdgePoint getPoint(UUID id) { return points.get(id); }

    public <T extends TrackEdgePoint> List<T> getPoints(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (TrackEdgePoint point : points.values()) {
            if (type.isInstance(point)) found.add(type.cast(point));
        }
        return found;
    }

    // Whole graph

    /** Moves every node, edge and point of this graph into another. */
    public void transferAll(TrackGraph toOther) {
        nodes.values().forEach(node -> {
            toOther.nodes.put(node.getLocation(), node);
        });
        // Unlike Create, which adds this graph's nodes and edges to the other graph only where
        // they are absent and sends them to clients, this stub puts this graph's nodes over any
        // the other graph has at the same location and sends no sync.
        toOther.connectionsByNode.putAll(connectionsByNode);
        toOther.points.putAll(points);
        nodes.clear();
        connectionsByNode.clear();
        points.clear();
        markDirty();
        toOther.markDirty();
    }

    /** The box around this graph's track in the level's dimension. */
    public TrackGraphBounds getBounds(Level level) {
        // Built anew on each call here, unlike Create, which caches the bounds per dimension and
        // invalidates them when the graph changes.
        return new TrackGraphBounds(this, level.dimension());
    }

    // Saving (Create keeps every graph in its railway saved data)

    /** The graph as the railway save holds it: its nodes, each edge in either direction (with its curve), its stations. */
    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", id);
        Map<TrackNode, Integer> index = new HashMap<>();
        ListTag nodesTag = new ListTag();
        for (TrackNode node : nodes.values()) {
            index.put(node, index.size());
            CompoundTag nodeTag = new CompoundTag();
            nodeTag.put("Location", node.getLocation().write());
            nodeTag.putDouble("NormalX", node.getNormal().x);
            nodeTag.putDouble("NormalY", node.getNormal().y);
            nodeTag.putDouble("NormalZ", node.getNormal().z);
            nodesTag.add(nodeTag);
        }
        tag.put("Nodes", nodesTag);
        ListTag edgesTag = new ListTag();
        connectionsByNode.forEach((from, connections) -> connections.forEach((to, edge) -> {
            if (!index.containsKey(from) || !index.containsKey(to)) return;
            CompoundTag edgeTag = new CompoundTag();
            edgeTag.putInt("From", index.get(from));
            edgeTag.putInt("To", index.get(to));
            edgeTag.putString("Material", edge.getTrackMaterial().id.toString());
            if (edge.getTurn() != null) edgeTag.put("Turn", edge.getTurn().write(BlockPos.ZERO));
            edgesTag.add(edgeTag);
        }));
        tag.put("Edges", edgesTag);
        ListTag pointsTag = new ListTag();
        for (TrackEdgePoint point : points.values()) {
            // Only stations are written; any other edge point on the graph is left out of the
            // save.
            if (!(point instanceof GlobalStation)) continue;
            CompoundTag pointTag = new CompoundTag();
            pointTag.putString("Type", "create:station");
            point.write(pointTag);
            pointsTag.add(pointTag);
        }
        tag.put("Points", pointsTag);
        return tag;
    }

    /** The graph write saved; its nodes get new net ids, crossings are found again as the edges go back in. */
    public static TrackGraph read(CompoundTag tag) {
        TrackGraph graph = new TrackGraph(tag.getUUID("Id"));
        List<TrackNode> order = new ArrayList<>();
        ListTag nodesTag = tag.getList("Nodes", Tag.TAG_COMPOUND);
        for (int i = 0; i < nodesTag.size(); i++) {
            CompoundTag nodeTag = nodesTag.getCompound(i);
            TrackNode node = new TrackNode(TrackNodeLocation.read(nodeTag.getCompound("Location")), NET_IDS.incrementAndGet(),
                new Vec3(nodeTag.getDouble("NormalX"), nodeTag.getDouble("NormalY"), nodeTag.getDouble("NormalZ")));
            graph.nodes.put(node.getLocation(), node);
            order.add(node);
        }
        ListTag edgesTag = tag.getList("Edges", Tag.TAG_COMPOUND);
        for (int i = 0; i < edgesTag.size(); i++) {
            CompoundTag edgeTag = edgesTag.getCompound(i);
            TrackNode from = order.get(edgeTag.getInt("From")), to = order.get(edgeTag.getInt("To"));
            BezierConnection turn = edgeTag.contains("Turn") ? new BezierConnection(edgeTag.getCompound("Turn"), BlockPos.ZERO) : null;
            TrackEdge edge = new TrackEdge(from, to, turn, TrackMaterial.fromId(new ResourceLocation(edgeTag.getString("Material"))));
            graph.putConnection(from, to, edge);
            TrackEdge reverse = graph.getConnectionsFrom(to).get(from);
            if (reverse != null) TrackEdgeIntersections.record(graph, edge, reverse);
        }
        ListTag pointsTag = tag.getList("Points", Tag.TAG_COMPOUND);
        for (int i = 0; i < pointsTag.size(); i++) {
            CompoundTag pointTag = pointsTag.getCompound(i);
            if (!"create:station".equals(pointTag.getString("Type"))) continue;
            GlobalStation station = new GlobalStation(pointTag.getUUID("Id"));
            station.read(pointTag);
            graph.addPoint(station);
        }
        return graph;
    }

    /** The graph changed: Create's railway data needs saving. */
    public void markDirty() {
        Create.RAILWAYS.markTracksDirty();
    }

    @Override
    public String toString() {
        return "TrackGraph[" + id + ", " + nodes.size() + " nodes]";
    }
}
