// Stand-in for Create's TrackTargetingBehaviour: a block entity's hold on a track block near it (TargetTrack,
// relative, with the TargetDirection along the track); once that track is in a graph it places its edge point
// (a station) there. Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.track;

import java.util.UUID;
import java.util.function.Function;

import javax.annotation.Nullable;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphHelper;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction.AxisDirection;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class TrackTargetingBehaviour<T extends TrackEdgePoint> {
    private final BlockEntity blockEntity;
    private final Function<UUID, T> factory;
    private BlockPos targetTrack = BlockPos.ZERO;
    private AxisDirection targetDirection = AxisDirection.POSITIVE;
    private UUID id = UUID.randomUUID();
    @Nullable
    private T edgePoint;
    @Nullable
    private TrackGraph graph;

    public TrackTargetingBehaviour(BlockEntity blockEntity, Function<UUID, T> factory) {
        this.blockEntity = blockEntity;
        this.factory = factory;
    }

    public BlockPos getGlobalPosition() { return blockEntity.getBlockPos().offset(targetTrack); }

    public BlockState getTrackBlockState() {
        Level level = blockEntity.getLevel();
        return level.getBlockState(getGlobalPosition());
    }

    public boolean hasValidTrack() {
        Level level = blockEntity.getLevel();
        return level != null && getTrackBlockState().getBlock() instanceof ITrackBlock;
    }

    @Nullable
    public T getEdgePoint() { return edgePoint; }

    /** The graph the edge point is on, or null. */
    @Nullable
    public TrackGraph getGraph() { return graph; }

    /** Where on the graph the targeted track lies, or null when it is in no graph. */
    @Nullable
    public TrackGraphLocation determineGraphLocation() {
        if (!hasValidTrack()) return null;
        Level level = blockEntity.getLevel();
        BlockState state = getTrackBlockState();
        ITrackBlock track = (ITrackBlock) state.getBlock();
        if (track.getTrackAxes(level, getGlobalPosition(), state).isEmpty()) return null;
        Vec3 axis = track.getTrackAxes(level, getGlobalPosition(), state).get(0);
        return TrackGraphHelper.getGraphLocationAt(level, getGlobalPosition(), targetDirection, axis);
    }

    /** Keeps the edge point on the graph: drops it when its graph lost it, places it when the track is there. */
    public void tick() {
        Level level = blockEntity.getLevel();
        if (level == null || level.isClientSide()) return;
        if (edgePoint != null && (graph == null || graph.getPoint(edgePoint.getId()) != edgePoint
            || !Create.RAILWAYS.trackNetworks.containsKey(graph.id))) {
            edgePoint = null;
            graph = null;
        }
        if (edgePoint == null) createEdgePoint();
    }

    private void createEdgePoint() {
        TrackGraphLocation location = determineGraphLocation();
        if (location == null) return;
        TrackEdgePoint existing = location.graph.getPoint(id);
        T point = existing != null ? castPoint(existing) : factory.apply(id);
        if (point == null) return;
        point.setLocation(location.edge, location.position);
        point.blockEntityAdded(blockEntity, targetDirection == AxisDirection.POSITIVE);
        location.graph.addPoint(point);
        Create.RAILWAYS.sync.pointAdded(location.graph, point);
        edgePoint = point;
        graph = location.graph;
        blockEntity.setChanged();
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private T castPoint(TrackEdgePoint point) {
        T fresh = factory.apply(point.getId());
        return fresh.getClass().isInstance(point) ? (T) point : null;
    }

    /** Takes the edge point off the graph (the block entity is gone). */
    public void remove() {
        if (edgePoint != null && graph != null) {
            graph.removePoint(edgePoint);
            Create.RAILWAYS.sync.pointRemoved(graph, edgePoint);
        }
        edgePoint = null;
        graph = null;
    }

    public void read(CompoundTag tag) {
        if (tag.contains("TargetTrack")) targetTrack = NbtUtils.readBlockPos(tag.getCompound("TargetTrack"));
        if (tag.contains("TargetDirection")) {
            targetDirection = tag.getBoolean("TargetDirection") ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE;
        }
        if (tag.hasUUID("Id")) id = tag.getUUID("Id");
    }

    public void write(CompoundTag tag) {
        tag.put("TargetTrack", NbtUtils.writeBlockPos(targetTrack));
        tag.putBoolean("TargetDirection", targetDirection == AxisDirection.POSITIVE);
        tag.putUUID("Id", id);
    }
}
