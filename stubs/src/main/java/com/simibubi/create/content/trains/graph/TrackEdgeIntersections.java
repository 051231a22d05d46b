// Part of the Create stand-in's TrackGraph (Create finds crossings when it connects nodes): records where a new
// edge crosses other edges of the graph at the same height, and forgets them when an edge goes.
// Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.graph;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.world.phys.Vec3;

/**
 * Crossings are found by sampling each edge into a polyline, one segment if straight and eight if
 * curved, and testing segment pairs in plan, strictly inside both and within half a block of
 * height. Each other edge pair is checked once, only its first crossing is kept, and that crossing
 * goes onto up to four directed edges under one shared id. forget drops every record naming the
 * removed edge's nodes, in either order.
 */
final class TrackEdgeIntersections {
    private static final int CURVE_STEPS = 8;

    private TrackEdgeIntersections() {}

    static void record(TrackGraph graph, TrackEdge edge, TrackEdge reverse) {
        if (edge.isInterDimensional()) return;
        List<Vec3> line = polyline(edge);
        for (TrackEdge other : graph.getEdges()) {
            if (other == edge || other == reverse || other.node1.getNetId() > other.node2.getNetId()) continue;
            if (shares(edge, other) || other.isInterDimensional()) continue;
            if (!Objects.equals(dim(edge), dim(other))) continue;
            List<Vec3> otherLine = polyline(other);
            double[] hit = crossing(line, otherLine);
            if (hit == null) continue;
            double atEdge = hit[0] * edge.getLength();
            double atOther = hit[1] * other.getLength();
            UUID id = UUID.randomUUID();
            Couple<TrackNodeLocation> otherNodes = Couple.create(other.node1.getLocation(), other.node2.getLocation());
            Couple<TrackNodeLocation> edgeNodes = Couple.create(edge.node1.getLocation(), edge.node2.getLocation());
            edge.getEdgeData().getIntersections().add(new TrackEdgeIntersection(atEdge, otherNodes, atOther, id));
            reverse.getEdgeData().getIntersections().add(
                new TrackEdgeIntersection(edge.getLength() - atEdge, otherNodes, atOther, id));
            other.getEdgeData().getIntersections().add(new TrackEdgeIntersection(atOther, edgeNodes, atEdge, id));
            TrackEdge otherBack = graph.getConnectionsFrom(other.node2).get(other.node1);
            if (otherBack != null) {
                otherBack.getEdgeData().getIntersections().add(
                    new TrackEdgeIntersection(other.getLength() - atOther, edgeNodes, atEdge, id));
            }
        }
    }

    static void forget(TrackGraph graph, TrackEdge removed) {
        TrackNodeLocation a = removed.node1.getLocation(), b = removed.node2.getLocation();
        for (TrackEdge other : graph.getEdges()) {
            other.getEdgeData().getIntersections().removeIf(i ->
                (i.target.getFirst().equals(a) && i.target.getSecond().equals(b))
                    || (i.target.getFirst().equals(b) && i.target.getSecond().equals(a)));
        }
    }

    private static Object dim(TrackEdge edge) { return edge.node1.getLocation().getDimension(); }

    private static boolean shares(TrackEdge e, TrackEdge o) {
        return e.node1 == o.node1 || e.node1 == o.node2 || e.node2 == o.node1 || e.node2 == o.node2;
    }

    private static List<Vec3> polyline(TrackEdge edge) {
        List<Vec3> points = new ArrayList<>();
        int steps = edge.isTurn() ? CURVE_STEPS : 1;
        for (int i = 0; i <= steps; i++) points.add(edge.getPosition(null, i / (double) steps));
        return points;
    }

    /** Fractions along both lines where they cross in plan within half a block of height, or null. */
    private static double[] crossing(List<Vec3> a, List<Vec3> b) {
        int na = a.size() - 1, nb = b.size() - 1;
        for (int i = 0; i < na; i++) {
            for (int j = 0; j < nb; j++) {
                Vec3 p = a.get(i), p2 = a.get(i + 1), q = b.get(j), q2 = b.get(j + 1);
                double rx = p2.x - p.x, rz = p2.z - p.z, sx = q2.x - q.x, sz = q2.z - q.z;
                double denom = rx * sz - rz * sx;
                if (Math.abs(denom) < 1e-9) continue;
                double t = ((q.x - p.x) * sz - (q.z - p.z) * sx) / denom;
                double u = ((q.x - p.x) * rz - (q.z - p.z) * rx) / denom;
                if (t <= 1e-6 || t >= 1 - 1e-6 || u <= 1e-6 || u >= 1 - 1e-6) continue;
                double ya = p.y + (p2.y - p.y) * t, yb = q.y + (q2.y - q.y) * u;
                if (Math.abs(ya - yb) > 0.5) continue;
                return new double[] {(i + t) / na, (j + u) / nb};
            }
        }
        return null;
    }
}
