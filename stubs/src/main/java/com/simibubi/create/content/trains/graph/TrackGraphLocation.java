// Stand-in for Create's TrackGraphLocation: a place on the track graph: an edge (by its node locations) and the
// distance from its first node. Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.graph;

import net.createmod.catnip.data.Couple;

public class TrackGraphLocation {
    public TrackGraph graph;
    public Couple<TrackNodeLocation> edge;
    public double position;

    public TrackGraphLocation(TrackGraph graph, Couple<TrackNodeLocation> edge, double position) {
        this.graph = graph;
        this.edge = edge;
        this.position = position;
    }

    @Override
    public String toString() {
        return "TrackGraphLocation[" + graph.id + ", " + edge + ", " + position + "]";
    }
}
