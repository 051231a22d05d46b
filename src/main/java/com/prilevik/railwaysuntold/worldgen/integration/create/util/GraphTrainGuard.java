/*
 * Answers three questions about live Create trains before a track graph is edited. The first is
 * whether any train in a given graph is travelling on one of some nodes. The second is whether any
 * active navigation path in that graph crosses the edge between two nodes, in either direction.
 * The third is whether any carriage endpoint node lies within a radius of a segment in a given
 * dimension. All three read the global train registry and return false at once when it is empty.
 */
package com.prilevik.railwaysuntold.worldgen.integration.create.util;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.prilevik.railwaysuntold.mixin.compat.create.NavigationAccessor;

import java.util.List;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class GraphTrainGuard {

    /**
     * Clearance radius, in blocks from the segment between two nodes, that the splitter passes to
     * anyTrainWithin.
     */
    public static final double TRAIN_CLEARANCE = 192.0;

    private GraphTrainGuard() {}

    public static boolean anyTrainTravellingOn(TrackGraph graph, TrackNode... nodes) {
        if (Create.RAILWAYS.trains.isEmpty()) {
            return false;
        }
        for (Train train : Create.RAILWAYS.trains.values()) {
            // Trains are compared with the graph by identity, so only trains bound to this exact
            // graph object count; null entries are skipped.
            if (train == null || train.graph != graph) {
                continue;
            }
            // Null nodes in the varargs array are ignored.
            for (TrackNode node : nodes) {
                if (node != null && train.isTravellingOn(node)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean anyTrainPathUses(TrackGraph graph, TrackNode a, TrackNode b) {
        if (Create.RAILWAYS.trains.isEmpty() || a == null || b == null) {
            return false;
        }
        for (Train train : Create.RAILWAYS.trains.values()) {
            if (train == null || train.graph != graph || train.navigation == null) {
                continue;
            }
            // A train that is not navigating has no path planned (Create clears it when navigation stops).
            if (!train.navigation.isActive()) {
                continue;
            }
            List<Couple<TrackNode>> path = currentPathOf(train);
            if (path == null) {
                // A path that cannot be read counts as a hit, because nothing then shows the edge
                // is unused.
                return true;
            }
            for (Couple<TrackNode> couple : path) {
                if (couple == null) {
                    continue;
                }
                TrackNode first = couple.getFirst();
                TrackNode second = couple.getSecond();
                // Path steps are node pairs matched by identity, and either order counts as the
                // same edge.
                if ((first == a && second == b) || (first == b && second == a)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike the other checks, this one ignores graph membership. A carriage is near when node1 or
     * node2 of its leading or trailing point lies within radius of the segment. Comparing squared
     * distances avoids a square root for each node.
     */
    public static boolean anyTrainWithin(ResourceKey<Level> dimension, Vec3 from, Vec3 to, double radius) {
        if (Create.RAILWAYS.trains.isEmpty()) {
            return false;
        }
        double radiusSqr = radius * radius;
        for (Train train : Create.RAILWAYS.trains.values()) {
            if (train == null || train.carriages == null) {
                continue;
            }
            for (Carriage carriage : train.carriages) {
                if (carriage == null) {
                    continue;
                }
                if (pointWithin(carriage.getLeadingPoint(), dimension, from, to, radiusSqr)
                    || pointWithin(carriage.getTrailingPoint(), dimension, from, to, radiusSqr)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Block positions become their centres; for example, (3, 64, 5) becomes (3.5, 64.5, 5.5).
     */
    public static boolean anyTrainWithin(ResourceKey<Level> dimension, BlockPos from, BlockPos to, double radius) {
        return anyTrainWithin(dimension, Vec3.atCenterOf(from), Vec3.atCenterOf(to), radius);
    }

    private static boolean pointWithin(TravellingPoint point, ResourceKey<Level> dimension,
                                       Vec3 from, Vec3 to, double radiusSqr) {
        if (point == null) {
            return false;
        }
        return nodeWithin(point.node1, dimension, from, to, radiusSqr)
            || nodeWithin(point.node2, dimension, from, to, radiusSqr);
    }

    private static boolean nodeWithin(TrackNode node, ResourceKey<Level> dimension,
                                      Vec3 from, Vec3 to, double radiusSqr) {
        if (node == null) {
            return false;
        }
        TrackNodeLocation location = node.getLocation();
        // Nodes in another dimension, or with no dimension, never count as near.
        if (location == null || location.getDimension() == null || !location.getDimension().equals(dimension)) {
            return false;
        }
        return distanceToSegmentSqr(location.getLocation(), from, to) <= radiusSqr;
    }

    /**
     * Projects the point onto the line through from and to, then clamps the parameter to [0, 1] so
     * the nearest point stays on the segment. Example: from (0,0,0), to (10,0,0), point (15,0,3)
     * gives t = 1.5, clamped to 1, so the nearest point is (10,0,0) and the result is 25 + 9 = 34.
     */
    private static double distanceToSegmentSqr(Vec3 point, Vec3 from, Vec3 to) {
        Vec3 span = to.subtract(from);
        double lengthSqr = span.lengthSqr();
        // A segment shorter than about 3e-5 blocks is treated as a single point, so the division
        // below never uses a near-zero length.
        if (lengthSqr < 1.0e-9) {
            return point.distanceToSqr(from);
        }
        double t = point.subtract(from).dot(span) / lengthSqr;
        t = Math.max(0.0, Math.min(1.0, t));
        return point.distanceToSqr(from.add(span.scale(t)));
    }

    /**
     * Reads the navigation's current path through an accessor interface. A failed cast or linkage
     * error gives null, which anyTrainPathUses treats as the edge being in use.
     */
    private static List<Couple<TrackNode>> currentPathOf(Train train) {
        try {
            return ((NavigationAccessor) train.navigation).railwaysuntold$getCurrentPath();
        } catch (ClassCastException | LinkageError e) {
            return null;
        }
    }
}
