// Stand-in for Create's TrackGraphHelper: finds where on the graph a track block lies. Holds only what
// Railways Untold calls.
package com.simibubi.create.content.trains.graph;

import javax.annotation.Nullable;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.track.ITrackBlock;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction.AxisDirection;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class TrackGraphHelper {
    private TrackGraphHelper() {}

    /**
     * The straight edge running through the centre of the track block, taken in the direction that points
     * along axis (negated for a negative direction), with the distance of the centre from its first node.
     */
    @Nullable
    public static TrackGraphLocation getGraphLocationAt(Level level, BlockPos pos, AxisDirection direction, Vec3 axis) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof ITrackBlock track)) return null;
        Vec3 centre = Vec3.atBottomCenterOf(pos).add(0, track.getElevationAtCenter(level, pos, state), 0);
        Vec3 along = axis.normalize().scale(direction == AxisDirection.POSITIVE ? 1 : -1);
        for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values()) {
            for (TrackEdge edge : graph.getEdges()) {
                if (edge.isTurn() || !level.dimension().equals(edge.node1.getLocation().getDimension())) continue;
                Vec3 a = edge.node1.getLocation().getLocation(), b = edge.node2.getLocation().getLocation();
                if (b.subtract(a).normalize().dot(along) <= 0.5 || !liesOn(centre, a, b)) continue;
                return new TrackGraphLocation(graph, Couple.create(edge.node1.getLocation(), edge.node2.getLocation()),
                    centre.distanceTo(a));
            }
        }
        return null;
    }

    private static boolean liesOn(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double t = p.subtract(a).dot(ab) / ab.lengthSqr();
        return t > 0 && t < 1 && p.distanceToSqr(a.add(ab.scale(t))) < 0.01;
    }
}
