// Stand-in for Create's StationBlockEntity: a station block targeting a track block beside it; once that track
// is in a graph the station becomes a GlobalStation on it and can be named. Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.station;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.track.TrackTargetingBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class StationBlockEntity extends BlockEntity {
    /** Station block entities placed in a level, ticked with it. */
    private static final Set<StationBlockEntity> IN_LEVELS = Collections.newSetFromMap(new WeakHashMap<>());

    public TrackTargetingBehaviour<GlobalStation> edgePoint;

    public StationBlockEntity(BlockPos pos, BlockState state) {
        super(AllBlockEntityTypes.TRACK_STATION, pos, state);
        edgePoint = new TrackTargetingBehaviour<>(this, GlobalStation::new);
    }

    @Nullable
    public GlobalStation getStation() { return edgePoint.getEdgePoint(); }

    /** Names the station; false while it is not on the track graph yet. */
    public boolean updateName(String name) {
        GlobalStation station = getStation();
        if (station == null) return false;
        TrackGraph graph = edgePoint.getGraph();
        if (graph == null) return false;
        station.name = name;
        Create.RAILWAYS.sync.pointAdded(graph, station);
        Create.RAILWAYS.markTracksDirty();
        setChanged();
        return true;
    }

    /** Binds the station to the graph once its track is there (Create ticks it every tick). */
    public void tick() {
        edgePoint.tick();
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        synchronized (IN_LEVELS) {
            IN_LEVELS.add(this);
        }
    }

    /** Ticks the level's station block entities that are still in it; drops the removed ones. */
    public static void tickStations(Level level) {
        List<StationBlockEntity> stations;
        synchronized (IN_LEVELS) {
            stations = new ArrayList<>(IN_LEVELS);
        }
        for (StationBlockEntity station : stations) {
            if (station.getLevel() != level) continue;
            if (station.isRemoved() || level.getBlockEntity(station.getBlockPos()) != station) {
                station.edgePoint.remove();
                synchronized (IN_LEVELS) {
                    IN_LEVELS.remove(station);
                }
                continue;
            }
            station.tick();
        }
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        edgePoint.read(tag);
    }

    @Override
    protected void saveAdditional(CompoundTag tag) {
        super.saveAdditional(tag);
        edgePoint.write(tag);
    }
}
