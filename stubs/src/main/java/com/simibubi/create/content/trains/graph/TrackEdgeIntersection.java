// Stand-in for Create's TrackEdgeIntersection: where another edge crosses an edge at the same height.
// Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.graph;

import java.util.UUID;

import net.createmod.catnip.data.Couple;

public class TrackEdgeIntersection {
    /** Distance along this edge to the crossing. */
    public final double location;
    /** The crossing edge's nodes and the distance along it. */
    public final Couple<TrackNodeLocation> target;
    public final double targetLocation;
    public final UUID id;

    public TrackEdgeIntersection(double location, Couple<TrackNodeLocation> target, double targetLocation, UUID id) {
        this.location = location;
        this.target = target;
        this.targetLocation = targetLocation;
        this.id = id;
    }
}
