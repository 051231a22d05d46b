// Stand-in for Create's TrackEdgePoint: something placed at a distance along a graph edge (a station, a
// signal). Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.signal;

import java.util.UUID;

import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import net.createmod.catnip.data.Couple;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;

public abstract class TrackEdgePoint {
    public UUID id;
    /** The edge's nodes, in the order the position is measured from. */
    public Couple<TrackNodeLocation> edgeLocation;
    /** Distance from the first node, in blocks. */
    public double position;

    protected TrackEdgePoint(UUID id) {
        this.id = id;
    }

    public UUID getId() { return id; }

    public double getPosition() { return position; }

    public void setLocation(Couple<TrackNodeLocation> nodes, double position) {
        this.edgeLocation = nodes;
        this.position = position;
    }

    /** The distance to this point from the given edge's first node. */
    public double getLocationOn(TrackEdge edge) {
        return isPrimary(edge.node1) ? position : edge.getLength() - position;
    }

    /** Whether the node is the one the position is measured from. */
    public boolean isPrimary(TrackNode node) {
        return edgeLocation.getFirst().equals(node.getLocation());
    }

    /** Called when the block entity targeting this point binds it (front: it targets the positive direction). */
    public void blockEntityAdded(BlockEntity blockEntity, boolean front) {}

    /** Called when the graph drops the point because its edge went away. */
    public void onRemovedFromGraph(TrackGraph graph) {}

    /** Writes the point as its graph saves it: id, the edge's nodes and the position along it. */
    public void write(CompoundTag tag) {
        tag.putUUID("Id", id);
        ListTag edge = new ListTag();
        edge.add(edgeLocation.getFirst().write());
        edge.add(edgeLocation.getSecond().write());
        tag.put("Edge", edge);
        tag.putDouble("Position", position);
    }

    /** Reads what write wrote (the id is given to the constructor). */
    public void read(CompoundTag tag) {
        ListTag edge = tag.getList("Edge", Tag.TAG_COMPOUND);
        setLocation(Couple.create(TrackNodeLocation.read(edge.getCompound(0)), TrackNodeLocation.read(edge.getCompound(1))),
            tag.getDouble("Position"));
    }
}
