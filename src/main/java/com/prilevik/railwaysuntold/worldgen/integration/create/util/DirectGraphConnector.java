package com.prilevik.railwaysuntold.worldgen.integration.create.util;

import com.mojang.logging.LogUtils;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.track.BezierConnection;
import com.simibubi.create.content.trains.track.TrackMaterial;
import com.prilevik.railwaysuntold.util.spatial.DiagonalDirection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Writes placed track into Create's track graph directly, without running the track propagator.
 * Track ends become nodes (straight runs also keep Create's 16-block native pitch); a node
 * location that already holds a node joins it, one lying inside an existing straight edge splits
 * that edge ({@link TrackEdgeSplitter}), and every graph the new track touches is merged into one.
 * Spans already joined by an edge are left as they are.
 */
public final class DirectGraphConnector {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    private static final double ON_LINE_EPSILON_SQR = 1.0e-4;

    private DirectGraphConnector() {}

    /** Joins the straight run of track blocks from {@code start} to {@code end} (both included). */
    public static boolean connectStraightDirect(ServerLevel level, BlockPos start, BlockPos end, Direction direction) {
        int distance = Math.abs(axisCoordinate(end, direction) - axisCoordinate(start, direction));
        return connectStraightSegmentDirect(level, start, end, direction, distance);
    }

    /**
     * Joins a straight run of {@code distance + 1} track blocks from {@code start} along
     * {@code direction}; nodes go at both outer ends and on the native pitch in between.
     */
    public static boolean connectStraightSegmentDirect(ServerLevel level, BlockPos start, BlockPos end,
                                                       Direction direction, int distance) {
        if (direction.getAxis() == Direction.Axis.Y || distance < 0) return false;
        int step = direction.getAxisDirection().getStep();
        int startAxis = axisCoordinate(start, direction);
        Vec3 centre = Vec3.atBottomCenterOf(start);
        List<Vec3> points = new ArrayList<>();
        for (int j : StraightRunPitch.nodeEdgeIndices(startAxis, step, distance)) {
            double along = StraightRunPitch.edgeCoordinate(startAxis, step, j);
            points.add(direction.getAxis() == Direction.Axis.X
                ? new Vec3(along, centre.y, centre.z)
                : new Vec3(centre.x, centre.y, along));
        }
        return connectLine(level, points, Vec3.atLowerCornerOf(direction.getNormal()));
    }

    /** Joins a diagonal run from {@code start} to {@code end}: corner of the first block to corner of the last. */
    public static boolean connectDiagonalDirect(ServerLevel level, BlockPos start, BlockPos end, DiagonalDirection diagonal) {
        Vec3 axis = new Vec3(diagonal.getStepX(), 0, diagonal.getStepZ());
        return connectLine(level, List.of(Vec3.atBottomCenterOf(start).add(axis.scale(-0.5)),
            Vec3.atBottomCenterOf(end).add(axis.scale(0.5))), axis);
    }

    /** Joins a curve held by the track blocks at {@code trackStart} and {@code trackEnd}. */
    public static boolean connectBezierDirect(ServerLevel level, BlockPos trackStart, BlockPos trackEnd, Object connection) {
        if (!(connection instanceof BezierConnection curve)) return false;
        if (!curve.bePositions.getFirst().equals(trackStart) && curve.bePositions.getFirst().equals(trackEnd)) {
            curve = curve.secondary();
        }
        Vec3 a = curve.starts.getFirst();
        Vec3 b = curve.starts.getSecond();
        // A curve between two adjacent blocks has no length: their pieces already meet at one node.
        if (location(level, a).equals(location(level, b))) return true;
        TrackGraph graph = prepare(level, List.of(a, b));
        if (graph == null) return false;
        TrackNode nodeA = graph.locateNode(location(level, a));
        TrackNode nodeB = graph.locateNode(location(level, b));
        if (nodeA != null && nodeB != null && graph.getConnectionsFrom(nodeA).containsKey(nodeB)) return true;
        graph.connectNodes(level, discovered(level, a, curve.axes.getFirst(), curve.getMaterial()),
            discovered(level, b, curve.axes.getSecond(), curve.getMaterial()), curve);
        graph.markDirty();
        return true;
    }

    /** Makes sure the one-block straight piece at {@code trackPos} is in the graph. */
    public static boolean ensureTrackInGraph(ServerLevel level, BlockPos trackPos, Direction trackDirection) {
        return ensurePieceInGraph(level, trackPos, Vec3.atLowerCornerOf(trackDirection.getNormal()));
    }

    /** Makes sure the one-block piece at {@code trackPos} running along {@code axis} is in the graph. */
    public static boolean ensurePieceInGraph(ServerLevel level, BlockPos trackPos, Vec3 axis) {
        if (!CreateTrackUtil.isTrackBlock(level.getBlockState(trackPos))) return false;
        Vec3 back = Vec3.atBottomCenterOf(trackPos).add(axis.scale(-0.5));
        Vec3 front = Vec3.atBottomCenterOf(trackPos).add(axis.scale(0.5));
        if (coveredByStraightEdge(level, back, front)) return true;
        return connectLine(level, List.of(back, front), axis);
    }

    // Straight lines

    /**
     * Joins consecutive points of a straight line; existing nodes lying on the line are taken in,
     * so no edge is laid over another.
     */
    private static boolean connectLine(ServerLevel level, List<Vec3> points, Vec3 axis) {
        Vec3 first = points.get(0);
        Vec3 last = points.get(points.size() - 1);
        Map<TrackNodeLocation, Vec3> onLine = new LinkedHashMap<>();
        for (Vec3 point : points) onLine.put(location(level, point), point);
        for (TrackGraph graph : graphs()) {
            for (TrackNodeLocation loc : graph.getNodes()) {
                if (level.dimension().equals(loc.getDimension()) && onSegment(loc.getLocation(), first, last)) {
                    onLine.putIfAbsent(loc, loc.getLocation());
                }
            }
        }
        Vec3 along = last.subtract(first);
        List<Vec3> ordered = new ArrayList<>(onLine.values());
        ordered.sort(Comparator.comparingDouble(p -> p.subtract(first).dot(along)));
        // A run overlapping track laid along the same line (a run starting on the last block of the
        // previous one, a line leaving a station platform) joins that track's node instead of splitting
        // its edge: diagonal edges and edges carrying stations can't be split.
        ordered.removeIf(p -> insideCollinearEdge(level, p, along));
        if (ordered.size() < 2) return true;

        TrackGraph graph = prepare(level, ordered);
        if (graph == null) return false;
        TrackMaterial material = CreateTrackUtil.trackMaterial();
        for (int i = 0; i + 1 < ordered.size(); i++) {
            Vec3 a = ordered.get(i), b = ordered.get(i + 1);
            TrackNode nodeA = graph.locateNode(location(level, a));
            TrackNode nodeB = graph.locateNode(location(level, b));
            if (nodeA != null && nodeB != null && graph.getConnectionsFrom(nodeA).containsKey(nodeB)) continue;
            graph.connectNodes(level, discovered(level, a, axis, material),
                discovered(level, b, axis.scale(-1.0), material), null);
        }
        graph.markDirty();
        return true;
    }

    /**
     * Resolves the node locations (joining existing nodes, splitting straight edges they lie in)
     * and returns the one graph holding them: the largest graph involved, with the others merged
     * into it, or a new graph. Null when an edge could not be split.
     */
    @Nullable
    private static TrackGraph prepare(ServerLevel level, List<Vec3> points) {
        Set<TrackGraph> involved = new LinkedHashSet<>();
        for (Vec3 point : points) {
            TrackNodeLocation loc = location(level, point);
            TrackGraph holder = graphWithNode(loc);
            if (holder == null) holder = splitEdgeAt(level, point);
            if (holder == null && edgeThrough(level, point) != null) {
                LOGGER.debug("[TRACK-GRAPH] Could not split the edge through {}", point);
                return null;
            }
            if (holder != null) involved.add(holder);
        }
        if (involved.isEmpty()) {
            TrackGraph graph = new TrackGraph();
            Create.RAILWAYS.putGraph(graph);
            return graph;
        }
        TrackGraph target = involved.stream()
            .max(Comparator.comparingInt(g -> g.getNodes().size())).orElseThrow();
        for (TrackGraph other : involved) {
            if (other == target) continue;
            other.transferAll(target);
            Create.RAILWAYS.removeGraph(other);
            Create.RAILWAYS.sync.graphRemoved(other);
            LOGGER.debug("[TRACK-GRAPH] Merged graph {} into {}", other.id, target.id);
        }
        return target;
    }

    /** Splits the straight edge running through {@code point}; returns its graph, or null. */
    @Nullable
    private static TrackGraph splitEdgeAt(ServerLevel level, Vec3 point) {
        EdgeRef ref = edgeThrough(level, point);
        if (ref == null) return null;
        Vec3 span = ref.n2().getLocation().getLocation().subtract(ref.n1().getLocation().getLocation());
        Direction axis = Direction.getNearest(span.x, 0, span.z);
        if (Math.abs(span.x) > 1.0e-6 && Math.abs(span.z) > 1.0e-6) return null; // only cardinal edges split
        TrackEdgeSplitter.SplitResult result = TrackEdgeSplitter.split(level, ref.graph(), ref.n1(), ref.n2(), point, axis);
        return result.succeeded() ? ref.graph() : null;
    }

    private record EdgeRef(TrackGraph graph, TrackNode n1, TrackNode n2) {}

    /** A straight edge of this dimension with {@code point} strictly between its nodes. */
    @Nullable
    private static EdgeRef edgeThrough(ServerLevel level, Vec3 point) {
        for (TrackGraph graph : graphs()) {
            for (TrackNodeLocation loc : graph.getNodes()) {
                if (!level.dimension().equals(loc.getDimension())) continue;
                TrackNode node = graph.locateNode(loc);
                for (Map.Entry<TrackNode, TrackEdge> entry : graph.getConnectionsFrom(node).entrySet()) {
                    if (entry.getValue().getTurn() != null) continue;
                    Vec3 a = loc.getLocation(), b = entry.getKey().getLocation().getLocation();
                    if (onSegment(point, a, b) && point.distanceToSqr(a) > ON_LINE_EPSILON_SQR
                        && point.distanceToSqr(b) > ON_LINE_EPSILON_SQR) {
                        return new EdgeRef(graph, node, entry.getKey());
                    }
                }
            }
        }
        return null;
    }

    /** Whether {@code point} lies strictly inside a straight edge running along {@code along}. */
    private static boolean insideCollinearEdge(ServerLevel level, Vec3 point, Vec3 along) {
        EdgeRef ref = edgeThrough(level, point);
        if (ref == null) return false;
        Vec3 span = ref.n2().getLocation().getLocation().subtract(ref.n1().getLocation().getLocation());
        double dot = span.dot(along);
        return dot * dot > (1.0 - 1.0e-6) * span.lengthSqr() * along.lengthSqr(); // parallel either way
    }

    /** Whether one straight edge already runs over the whole span from {@code a} to {@code b}. */
    private static boolean coveredByStraightEdge(ServerLevel level, Vec3 a, Vec3 b) {
        for (TrackGraph graph : graphs()) {
            for (TrackNodeLocation loc : graph.getNodes()) {
                if (!level.dimension().equals(loc.getDimension())) continue;
                for (Map.Entry<TrackNode, TrackEdge> entry : graph.getConnectionsFrom(graph.locateNode(loc)).entrySet()) {
                    if (entry.getValue().getTurn() != null) continue;
                    Vec3 from = loc.getLocation(), to = entry.getKey().getLocation().getLocation();
                    if (onSegment(a, from, to) && onSegment(b, from, to)) return true;
                }
            }
        }
        return false;
    }

    // Helpers

    private static List<TrackGraph> graphs() {
        return new ArrayList<>(Create.RAILWAYS.trackNetworks.values());
    }

    @Nullable
    private static TrackGraph graphWithNode(TrackNodeLocation loc) {
        for (TrackGraph graph : graphs()) {
            if (graph.locateNode(loc) != null) return graph;
        }
        return null;
    }

    private static TrackNodeLocation location(ServerLevel level, Vec3 point) {
        return new TrackNodeLocation(point).in(level);
    }

    private static TrackNodeLocation.DiscoveredLocation discovered(ServerLevel level, Vec3 point, Vec3 direction,
                                                                   TrackMaterial material) {
        return new TrackNodeLocation.DiscoveredLocation(level, point)
            .withDirection(direction)
            .withNormal(UP)
            .materialA(material)
            .materialB(material);
    }

    private static int axisCoordinate(BlockPos pos, Direction direction) {
        return direction.getAxis() == Direction.Axis.X ? pos.getX() : pos.getZ();
    }

    static boolean onSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double lengthSqr = ab.lengthSqr();
        if (lengthSqr < 1.0e-9) return p.distanceToSqr(a) < ON_LINE_EPSILON_SQR;
        double t = p.subtract(a).dot(ab) / lengthSqr;
        if (t < -1.0e-6 || t > 1.0 + 1.0e-6) return false;
        return p.distanceToSqr(a.add(ab.scale(t))) < ON_LINE_EPSILON_SQR;
    }
}
