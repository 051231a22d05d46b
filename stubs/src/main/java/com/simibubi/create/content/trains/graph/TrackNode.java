// Stand-in for Create's TrackNode: a node of the track graph. Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.graph;

import net.minecraft.world.phys.Vec3;

public class TrackNode {
    private final TrackNodeLocation location;
    private final int netId;
    private final Vec3 normal;

    public TrackNode(TrackNodeLocation location, int netId, Vec3 normal) {
        this.location = location;
        this.netId = netId;
        this.normal = normal;
    }

    public TrackNodeLocation getLocation() { return location; }

    public int getNetId() { return netId; }

    public Vec3 getNormal() { return normal; }

    @Override
    public String toString() { return "TrackNode#" + netId + " " + location; }
}
