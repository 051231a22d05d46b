// Stand-in for Create's Navigation: where a train is heading and the path of node pairs it will take there.
// Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.entity;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.station.GlobalStation;

import net.createmod.catnip.data.Couple;

public class Navigation {
    public Train train;
    @Nullable
    public GlobalStation destination;
    private List<Couple<TrackNode>> currentPath = new ArrayList<>();

    public Navigation(Train train) {
        this.train = train;
    }

    public boolean isActive() { return destination != null; }

}
