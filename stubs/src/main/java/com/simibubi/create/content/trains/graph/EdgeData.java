// Stand-in for Create's EdgeData: what lies on an edge: edge points (stations, signals) and the places where
// other track crosses it. Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.graph;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import com.simibubi.create.content.trains.signal.TrackEdgePoint;

public class EdgeData {
    private final List<TrackEdgePoint> points = new ArrayList<>();
    private final List<TrackEdgeIntersection> intersections = new ArrayList<>();
    /** The signal block this edge belongs to, when signals split the graph into blocks. */
    @Nullable
    public UUID singleSignalGroup;

    public boolean hasPoints() { return !points.isEmpty(); }

    public List<TrackEdgePoint> getPoints() { return points; }

    public List<TrackEdgeIntersection> getIntersections() { return intersections; }

    void addPoint(TrackEdgePoint point) {
        if (!points.contains(point)) points.add(point);
        points.sort((a, b) -> Double.compare(a.getPosition(), b.getPosition()));
    }

    void removePoint(TrackEdgePoint point) { points.remove(point); }
}
