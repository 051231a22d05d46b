// Stand-in for Create's TrackEdge: one direction of a connection between two nodes, straight or along a curve.
// Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.graph;

import javax.annotation.Nullable;

import com.simibubi.create.content.trains.track.BezierConnection;
import com.simibubi.create.content.trains.track.TrackMaterial;

import net.minecraft.world.phys.Vec3;

public class TrackEdge {
    public final TrackNode node1;
    public final TrackNode node2;
    @Nullable
    private final BezierConnection turn;
    private final TrackMaterial trackMaterial;
    private EdgeData edgeData = new EdgeData();

    public TrackEdge(TrackNode node1, TrackNode node2, @Nullable BezierConnection turn, TrackMaterial trackMaterial) {
        this.node1 = node1;
        this.node2 = node2;
        this.turn = turn;
        this.trackMaterial = trackMaterial;
    }

    @Nullable
    public BezierConnection getTurn() { return turn; }

    public boolean isTurn() { return turn != null; }

    public TrackMaterial getTrackMaterial() { return trackMaterial; }

    public EdgeData getEdgeData() { return edgeData; }

    public boolean isInterDimensional() {
        return !java.util.Objects.equals(node1.getLocation().getDimension(), node2.getLocation().getDimension());
    }

    /** Length along the track, in blocks. */
    public double getLength() {
        return turn != null ? turn.getLength()
            : node1.getLocation().getLocation().distanceTo(node2.getLocation().getLocation());
    }

    /** The point a fraction t (0 at node1, 1 at node2) along the edge. */
    public Vec3 getPosition(@Nullable TrackGraph graph, double t) {
        if (turn != null) return turn.getPosition(t);
        Vec3 a = node1.getLocation().getLocation();
        Vec3 b = node2.getLocation().getLocation();
        return a.add(b.subtract(a).scale(t));
    }

    /** The direction of travel at node1 (fromFirst) or arriving at node2. */
    public Vec3 getDirection(boolean fromFirst) {
        if (turn == null) {
            return node2.getLocation().getLocation().subtract(node1.getLocation().getLocation()).normalize();
        }
        double t = fromFirst ? 0 : 1;
        Vec3 ahead = turn.getPosition(Math.min(1, t + 0.01));
        Vec3 behind = turn.getPosition(Math.max(0, t - 0.01));
        return ahead.subtract(behind).normalize();
    }

    @Override
    public String toString() {
        return "TrackEdge[" + node1.getNetId() + "->" + node2.getNetId() + (turn != null ? ", curve" : "") + "]";
    }
}
