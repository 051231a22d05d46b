// Stand-in for Create's TrackPropagator: turns placed track into the track graph. Walking from a track block
// through every connected track block (straights by their ends, curves through their block entities), it puts
// graph nodes where track branches, ends, changes direction or material, starts a curve, on the 16-block native
// pitch of straight runs, and where a node already was; the track between nodes becomes edges. Graphs the track
// now joins are merged. Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.track;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import com.mojang.logging.LogUtils;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.graph.TrackNodeLocation.DiscoveredLocation;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Each call walks the connected track, plans every edge of the walked network again, keeps the
 * existing edges that still match a plan and replaces the rest. Edge points on replaced edges go
 * back only where a straight edge of the graph now runs through their old position; the others are
 * removed from the graph.
 */
public final class TrackPropagator {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int NATIVE_PITCH = 16;
    private static final int MAX_BLOCKS = 200_000;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private TrackPropagator() {}

    /** One piece of track leaving a location: to the location at its other end, straight or along a curve. */
    private record Link(TrackNodeLocation to, Vec3 direction, @Nullable BezierConnection turn, TrackMaterial material) {}

    /** The track reachable from a block: every end location with the pieces leaving it. */
    private static final class Network {
        final Map<TrackNodeLocation, List<Link>> links = new LinkedHashMap<>();
        final Set<String> seen = new HashSet<>();
        Level level;

        void add(TrackNodeLocation a, TrackNodeLocation b, @Nullable BezierConnection turn, TrackMaterial material) {
            String key = turn != null ? "c" + turn.bePositions.getFirst() + turn.bePositions.getSecond()
                : "s" + a + b;
            String reverse = turn != null ? "c" + turn.bePositions.getSecond() + turn.bePositions.getFirst()
                : "s" + b + a;
            if (!seen.add(key) || seen.contains(reverse)) return;
            Vec3 dir = turn != null ? turn.getPosition(0.01).subtract(turn.getPosition(0)).normalize()
                : b.getLocation().subtract(a.getLocation()).normalize();
            Vec3 back = turn != null ? turn.getPosition(0.99).subtract(turn.getPosition(1)).normalize() : dir.scale(-1);
            links.computeIfAbsent(a, k -> new ArrayList<>()).add(new Link(b, dir, turn, material));
            links.computeIfAbsent(b, k -> new ArrayList<>())
                .add(new Link(a, back, turn != null ? turn.secondary() : null, material));
        }
    }

    /** Builds (or rebuilds) the graph of the track the block at pos belongs to; returns that graph. */
    @Nullable
    public static TrackGraph onRailAdded(LevelAccessor reader, BlockPos pos, BlockState state) {
        if (!(reader instanceof Level level) || !(state.getBlock() instanceof ITrackBlock)) return null;
        Network network = walk(level, pos);
        if (network.links.isEmpty()) return null;
        return rebuild(level, network);
    }

    // Walking the placed track

    private static Network walk(Level level, BlockPos start) {
        Network network = new Network();
        network.level = level;
        ResourceKey<Level> dimension = level.dimension();
        Deque<BlockPos> frontier = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        frontier.add(start);
        visited.add(start);
        while (!frontier.isEmpty() && visited.size() < MAX_BLOCKS) {
            BlockPos pos = frontier.poll();
            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof ITrackBlock track)) continue;
            List<TrackNodeLocation> ends = new ArrayList<>();
            for (Vec3 axis : track.getTrackAxes(level, pos, state)) {
                TrackNodeLocation a = new TrackNodeLocation(track.getCurveStart(level, pos, state, axis.scale(-1))).in(dimension);
                TrackNodeLocation b = new TrackNodeLocation(track.getCurveStart(level, pos, state, axis)).in(dimension);
                network.add(a, b, null, track.getMaterial());
                ends.add(a);
                ends.add(b);
            }
            if (level.getBlockEntity(pos) instanceof TrackBlockEntity be) {
                for (BezierConnection curve : be.getConnections().values()) {
                    TrackNodeLocation a = new TrackNodeLocation(curve.starts.getFirst()).in(dimension);
                    TrackNodeLocation b = new TrackNodeLocation(curve.starts.getSecond()).in(dimension);
                    network.add(a, b, curve, curve.getMaterial());
                    if (visited.add(curve.getKey())) frontier.add(curve.getKey());
                }
            }
            for (TrackNodeLocation end : ends) {
                for (BlockPos next : end.allAdjacent()) {
                    if (visited.contains(next)) continue;
                    BlockState nextState = level.getBlockState(next);
                    if (!(nextState.getBlock() instanceof ITrackBlock nextTrack)) continue;
                    for (Vec3 nextEnd : nextTrack.getTrackEnds(level, next, nextState)) {
                        if (new TrackNodeLocation(nextEnd).in(dimension).equals(end)) {
                            visited.add(next);
                            frontier.add(next);
                            break;
                        }
                    }
                }
            }
        }
        if (visited.size() >= MAX_BLOCKS) {
            LOGGER.warn("[Create stand-in] Track walk from {} stopped after {} blocks", start, MAX_BLOCKS);
        }
        return network;
    }

    // Nodes and edges of the walked track

    private static boolean isNode(TrackNodeLocation location, List<Link> links, Set<TrackNodeLocation> existing) {
        if (links.size() != 2 || existing.contains(location)) return true;
        Link a = links.get(0), b = links.get(1);
        if (a.turn() != null || b.turn() != null || a.material() != b.material()) return true;
        if (a.direction().dot(b.direction()) > -0.999) return true;
        return isNativePitch(location.getLocation());
    }

    /** Straight runs keep a node every 16 blocks, on the coordinate the run moves along. */
    private static boolean isNativePitch(Vec3 v) {
        boolean centeredX = Math.abs(v.x - Math.round(v.x)) > 1e-5;
        boolean centeredZ = Math.abs(v.z - Math.round(v.z)) > 1e-5;
        if (centeredX && !centeredZ) return ((int) Math.round(v.z)) % NATIVE_PITCH == 0;
        return ((int) Math.round(v.x)) % NATIVE_PITCH == 0;
    }

    private record PlannedEdge(TrackNodeLocation from, TrackNodeLocation to, Vec3 direction, Vec3 arrival,
                               @Nullable BezierConnection turn, TrackMaterial material) {}

    private static TrackGraph rebuild(Level level, Network network) {
        ResourceKey<Level> dimension = level.dimension();

        // The graphs that already hold part of this track: merged into the largest.
        Set<TrackNodeLocation> existing = new HashSet<>();
        List<TrackGraph> involved = new ArrayList<>();
        for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values()) {
            boolean touches = false;
            for (TrackNodeLocation location : network.links.keySet()) {
                if (graph.locateNode(location) != null) {
                    existing.add(location);
                    touches = true;
                }
            }
            if (touches) involved.add(graph);
        }
        TrackGraph target;
        if (involved.isEmpty()) {
            target = new TrackGraph();
            Create.RAILWAYS.putGraph(target);
        } else {
            involved.sort((a, b) -> Integer.compare(b.getNodes().size(), a.getNodes().size()));
            target = involved.get(0);
            for (TrackGraph other : involved.subList(1, involved.size())) {
                other.transferAll(target);
                Create.RAILWAYS.removeGraph(other);
                Create.RAILWAYS.sync.graphRemoved(other);
            }
        }

        Set<TrackNodeLocation> nodes = new LinkedHashSet<>();
        network.links.forEach((location, links) -> {
            if (isNode(location, links, existing)) nodes.add(location);
        });
        if (nodes.isEmpty()) nodes.add(network.links.keySet().iterator().next());

        List<PlannedEdge> planned = new ArrayList<>();
        Set<TrackNodeLocation> covered = new HashSet<>(nodes);
        while (true) {
            planned.clear();
            for (TrackNodeLocation from : nodes) {
                for (Link first : network.links.get(from)) {
                    TrackNodeLocation previous = from, current = first.to();
                    Link last = first;
                    int guard = 0;
                    while (!nodes.contains(current) && guard++ < MAX_BLOCKS) {
                        covered.add(current);
                        Link next = null;
                        for (Link link : network.links.get(current)) {
                            if (!link.to().equals(previous)) next = link;
                        }
                        if (next == null) break;
                        previous = current;
                        current = next.to();
                        last = next;
                    }
                    Vec3 arrival = last.direction();
                    planned.add(new PlannedEdge(from, current, first.direction(), arrival, first.turn(), first.material()));
                }
            }
            // A loop without any node gets one, and the edges are planned again.
            TrackNodeLocation uncovered = null;
            for (TrackNodeLocation location : network.links.keySet()) {
                if (!covered.contains(location)) uncovered = location;
            }
            if (uncovered == null) break;
            nodes.add(uncovered);
            covered.add(uncovered);
        }

        // Nodes first, then the edges that changed; edge points of replaced edges move onto the new ones.
        for (TrackNodeLocation location : nodes) {
            List<Link> links = network.links.get(location);
            target.createNodeIfAbsent(discovered(level, location, links.get(0).direction(), links.get(0).material()));
        }
        Map<TrackEdgePoint, Vec3> displaced = new LinkedHashMap<>();
        for (TrackNodeLocation location : nodes) {
            TrackNode node = target.locateNode(location);
            for (Map.Entry<TrackNode, TrackEdge> entry : new ArrayList<>(target.getConnectionsFrom(node).entrySet())) {
                if (wanted(planned, entry.getValue())) continue;
                TrackEdge edge = entry.getValue();
                for (TrackEdgePoint point : edge.getEdgeData().getPoints()) {
                    if (!displaced.containsKey(point)) displaced.put(point, pointPosition(edge, point));
                }
                target.disconnectNodes(node, entry.getKey());
            }
        }
        for (PlannedEdge edge : planned) {
            TrackNode from = target.locateNode(edge.from()), to = target.locateNode(edge.to());
            if (target.getConnectionsFrom(from).containsKey(to)) continue;
            if (!edge.from().equals(edge.to())) {
                target.connectNodes(level, discovered(level, edge.from(), edge.direction(), edge.material()),
                    discovered(level, edge.to(), edge.arrival().scale(-1), edge.material()), edge.turn());
            }
        }
        for (Map.Entry<TrackEdgePoint, Vec3> entry : displaced.entrySet()) {
            reattach(target, entry.getKey(), entry.getValue());
        }
        dropLooseNodes(level, target);
        target.markDirty();
        LOGGER.debug("[Create stand-in] Propagated {} track locations into graph {} ({} nodes)",
            network.links.size(), target.id, target.getNodes().size());
        return target;
    }

    private static boolean wanted(List<PlannedEdge> planned, TrackEdge edge) {
        for (PlannedEdge p : planned) {
            if (p.from().equals(edge.node1.getLocation()) && p.to().equals(edge.node2.getLocation())
                && (p.turn() == null) == (edge.getTurn() == null)) return true;
        }
        return false;
    }

    private static DiscoveredLocation discovered(Level level, TrackNodeLocation location, Vec3 direction,
                                                 TrackMaterial material) {
        Vec3 base = location.getLocation().add(0, -location.yOffsetPixels / 16.0, 0);
        return new DiscoveredLocation(level, base).withYOffset(location.yOffsetPixels).withDirection(direction)
            .withNormal(UP).materialA(material).materialB(material);
    }

    private static Vec3 pointPosition(TrackEdge edge, TrackEdgePoint point) {
        double length = edge.getLength();
        return edge.getPosition(null, length <= 0 ? 0 : point.getLocationOn(edge) / length);
    }

    /** Puts a point back on the straight edge of the graph that runs through its position. */
    private static void reattach(TrackGraph graph, TrackEdgePoint point, Vec3 position) {
        graph.removePoint(point);
        for (TrackEdge edge : graph.getEdges()) {
            if (edge.getTurn() != null) continue;
            Vec3 a = edge.node1.getLocation().getLocation(), b = edge.node2.getLocation().getLocation();
            if (!onSegment(position, a, b)) continue;
            point.setLocation(Couple.create(edge.node1.getLocation(), edge.node2.getLocation()), position.distanceTo(a));
            graph.addPoint(point);
            Create.RAILWAYS.sync.pointAdded(graph, point);
            return;
        }
        point.onRemovedFromGraph(graph);
    }

    static boolean onSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double lengthSqr = ab.lengthSqr();
        if (lengthSqr < 1e-9) return p.distanceToSqr(a) < 1e-4;
        double t = p.subtract(a).dot(ab) / lengthSqr;
        if (t < -1e-6 || t > 1 + 1e-6) return false;
        return p.distanceToSqr(a.add(ab.scale(t))) < 0.01;
    }

    private static void dropLooseNodes(Level level, TrackGraph graph) {
        for (TrackNodeLocation location : new ArrayList<>(graph.getNodes())) {
            TrackNode node = graph.locateNode(location);
            if (node == null || !graph.getConnectionsFrom(node).isEmpty()) continue;
            boolean trackThere = false;
            for (BlockPos pos : location.allAdjacent()) {
                if (level.getBlockState(pos).getBlock() instanceof ITrackBlock) trackThere = true;
            }
            if (trackThere) continue;
            Create.RAILWAYS.sync.nodeRemoved(graph, node);
            graph.removeNode(level, location);
        }
    }

}
