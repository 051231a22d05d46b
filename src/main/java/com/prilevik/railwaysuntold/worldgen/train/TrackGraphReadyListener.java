package com.prilevik.railwaysuntold.worldgen.train;

import com.mojang.logging.LogUtils;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageBogey;
import com.simibubi.create.content.trains.entity.CarriageContraption;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphHelper;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;
import com.simibubi.create.content.trains.graph.TrackNode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Puts starting trains on their track once Create's track graph covers it. The starting track is laid
 * in one go but the graph (and the station on it) comes together over the next ticks, so a train waits
 * here, checked at the end of every server tick, until the graph runs under its whole length; then its
 * carriages are built from their contraption data and put on the graph as one Create train.
 */
public final class TrackGraphReadyListener {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** How long a train waits for its graph before it is given up (ten seconds). */
    static final int MAX_WAIT_TICKS = 200;

    /**
     * One queued train. waited counts the ticks it has been retried without a graph.
     */
    private static final class PendingTrain {
        final ResourceKey<Level> dimension;
        final BlockPos frontTrack;
        final Direction direction;
        final TrainValidationData.ValidationResult train;
        int waited;

        PendingTrain(ResourceKey<Level> dimension, BlockPos frontTrack, Direction direction,
                     TrainValidationData.ValidationResult train) {
            this.dimension = dimension;
            this.frontTrack = frontTrack;
            this.direction = direction;
            this.train = train;
        }
    }

    /**
     * Guarded by the class lock; every access goes through a synchronized static method.
     */
    private static final List<PendingTrain> PENDING = new ArrayList<>();

    private TrackGraphReadyListener() {}

    public static void registerFabric() {
        ServerTickEvents.END_SERVER_TICK.register(TrackGraphReadyListener::onServerTick);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> clear());
    }

    /**
     * Queues a train whose leading bogey goes on the track block {@code frontTrack}, facing
     * {@code direction}, the rest of it behind.
     */
    public static synchronized void spawnWhenReady(ServerLevel level, BlockPos frontTrack, Direction direction,
                                                   TrainValidationData.ValidationResult train) {
        PENDING.add(new PendingTrain(level.dimension(), frontTrack, direction, train));
    }

    static synchronized int pendingCount() {
        return PENDING.size();
    }

    static synchronized void clear() {
        PENDING.clear();
    }

    static synchronized void onServerTick(MinecraftServer server) {
        // A train leaves the queue when its dimension is gone, when its layout names a non-bogey
        // block, when it was spawned, or when it has used up its tries.
        PENDING.removeIf(pending -> {
            ServerLevel level = server.getLevel(pending.dimension);
            if (level == null) return true;
            Train train;
            try {
                train = spawnTrain(level, pending.frontTrack, pending.direction, pending.train);
            } catch (IllegalArgumentException e) { // no bogey: no waiting mends the layout
                return true;
            }
            if (train != null) return true;
            // Counted only on failed tries, so a train is given up on its 200th failed check.
            if (++pending.waited >= MAX_WAIT_TICKS) {
                LOGGER.warn("[STARTING-TRAIN] No track graph under the starting train at {} after {} ticks; not spawned",
                        pending.frontTrack.toShortString(), pending.waited);
                return true;
            }
            return false;
        });
    }

    /**
     * Builds the train on the graph now: its leading bogey on {@code frontTrack}, each further bogey behind
     * it by the layout's spacings. Null (nothing built) while the graph does not run under the whole train.
     * Throws IllegalArgumentException when the layout names a block that is no bogey.
     */
    @Nullable
    static Train spawnTrain(ServerLevel level, BlockPos frontTrack, Direction direction,
                            TrainValidationData.ValidationResult validation) {
        TrainValidationData.BogeyLayout layout = validation.bogeyLayout;
        // The train covers trackLength track blocks counted backwards from the front. For example,
        // a length of 12 facing east puts the rear 11 blocks west of the front.
        BlockPos rearTrack = frontTrack.relative(direction.getOpposite(), validation.trackLength() - 1);
        TrackGraphLocation frontLocation = locate(level, frontTrack, direction);
        TrackGraphLocation rearLocation = locate(level, rearTrack, direction);
        // Both ends must already sit on the same graph. A graph still split under the train means
        // waiting another tick.
        if (frontLocation == null || rearLocation == null || frontLocation.graph != rearLocation.graph) return null;
        TravellingPoint front = pointAt(frontLocation);
        if (front == null) return null;
        TrackGraph graph = frontLocation.graph;

        List<Carriage> carriages = new ArrayList<>();
        List<Integer> spacings = new ArrayList<>();
        double behind = 0;
        int bogeyIndex = 0;
        // Bogeys are read in one run across all carriages: carriage c takes the next
        // bogeysPerCarriage(c) entries of bogeys().
        for (int c = 0; c < validation.carriages.size(); c++) {
            int count = layout.bogeysPerCarriage().get(c);
            List<CarriageBogey> bogeys = new ArrayList<>();
            int span = 0;
            for (int b = 0; b < count; b++, bogeyIndex++) {
                TrainValidationData.BogeyInfo info = layout.bogeys().get(bogeyIndex);
                Block block = BuiltInRegistries.BLOCK.get(new ResourceLocation(info.bogeyBlockId()));
                // This check runs before any train is created, so a bad layout registers nothing.
                if (!(block instanceof AbstractBogeyBlock<?> type)) {
                    LOGGER.error("[STARTING-TRAIN] {} is not a bogey; train not spawned", info.bogeyBlockId());
                    throw new IllegalArgumentException(info.bogeyBlockId() + " is not a bogey");
                }
                // Only the offset along the assembly axis counts, and only as a distance; its sign
                // is dropped.
                int offset = Math.abs(validation.assemblyDirection.getAxis() == Direction.Axis.X
                        ? info.offsetFromCarriageAnchor().getX() : info.offsetFromCarriageAnchor().getZ());
                span = Math.max(span, offset);
                // Distance of this bogey's centre behind the front point, including all earlier
                // carriages and the gaps between them.
                double anchor = behind + offset;
                // Each bogey gets two points, half its wheel spacing either side of its centre.
                // For example, a centre 5 blocks back with a spacing of 2 gives points 4 and 6
                // blocks behind the front.
                double halfWheels = type.getWheelPointSpacing() / 2;
                bogeys.add(new CarriageBogey(type, info.upsideDown(), info.bogeyData(),
                        travelled(front, graph, -(anchor - halfWheels)), travelled(front, graph, -(anchor + halfWheels))));
            }
            // The first bogey leads, and a carriage with a single bogey has no trailing one. The
            // carriage's length is its farthest bogey offset.
            carriages.add(new Carriage(bogeys.get(0), bogeys.size() > 1 ? bogeys.get(bogeys.size() - 1) : null, span));
            behind += span;
            // There may be fewer spacings than carriages; only existing entries add a gap.
            if (c < layout.interCarriageSpacings().size()) {
                int spacing = layout.interCarriageSpacings().get(c);
                spacings.add(spacing);
                behind += spacing;
            }
        }

        TrainValidationData.TrainControls controls = validation.controls;
        // The train is double-sided only when the controls drive both forward and backward.
        Train train = new Train(UUID.randomUUID(), null, graph, carriages, spacings,
                controls.forward() && controls.backward());
        Create.RAILWAYS.addTrain(train);
        for (int c = 0; c < carriages.size(); c++) {
            CarriageContraption contraption = new CarriageContraption();
            // Contraptions are read from each carriage's saved NBT after the train is registered,
            // in carriage order.
            contraption.readNBT(level, validation.carriages.get(c).nbt(), false);
            carriages.get(c).setContraption(level, contraption);
        }
        LOGGER.info("[STARTING-TRAIN] Train {} with {} carriages put on the track at {} facing {}",
                train.id, carriages.size(), frontTrack.toShortString(), direction);
        return train;
    }

    /** A point at the graph location, on the edge running the location's way. */
    @Nullable
    private static TravellingPoint pointAt(TrackGraphLocation location) {
        // Null when either node is no longer in the graph or the two nodes are not directly
        // connected.
        TrackNode node1 = location.graph.locateNode(location.edge.getFirst());
        TrackNode node2 = location.graph.locateNode(location.edge.getSecond());
        TrackEdge edge = node1 == null ? null : location.graph.getConnectionsFrom(node1).get(node2);
        return edge == null ? null : new TravellingPoint(node1, node2, edge, location.position, false);
    }

    @Nullable
    private static TrackGraphLocation locate(ServerLevel level, BlockPos track, Direction direction) {
        // Unit vector along the direction's axis; the axis direction supplies the sign.
        Vec3 axis = direction.getAxis() == Direction.Axis.X ? new Vec3(1, 0, 0) : new Vec3(0, 0, 1);
        return TrackGraphHelper.getGraphLocationAt(level, track, direction.getAxisDirection(), axis);
    }

    /** A copy of {@code point} moved {@code distance} along the track (negative: backwards). */
    private static TravellingPoint travelled(TravellingPoint point, TrackGraph graph, double distance) {
        // A new point is made so the shared front point is never moved.
        TravellingPoint copy = new TravellingPoint(point.node1, point.node2, point.edge, point.position, point.upsideDown);
        copy.travel(graph, distance);
        return copy;
    }
}
