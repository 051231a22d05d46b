// Stand-in for Create's GlobalRailwayManager (Create.RAILWAYS): every track graph and train of the server (kept in
// RailwaySavedData, loaded with the overworld), and the sync of graph changes to clients. Holds only what Railways Untold calls.
package com.simibubi.create.content.trains;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.Logger;

import com.mojang.logging.LogUtils;

import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphSync;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.station.GlobalStation;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public class GlobalRailwayManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    public Map<UUID, TrackGraph> trackNetworks = new LinkedHashMap<>();
    public Map<UUID, Train> trains = new LinkedHashMap<>();
    public TrackGraphSync sync = new TrackGraphSync();
    private boolean tracksDirty;
    @Nullable
    private RailwaySavedData savedData;

    /**
     * The server loaded its overworld: the railway saved with it comes back (graphs, stations, trains on them), and
     * becomes what this manager holds and saves from now on.
     */
    public void levelLoaded(ServerLevel level) {
        MinecraftServer server = level.getServer();
        if (server == null || server.overworld() != level) return;
        cleanUp();
        savedData = level.getDataStorage().computeIfAbsent(tag -> RailwaySavedData.load(tag, level), RailwaySavedData::new,
            RailwaySavedData.NAME);
        trackNetworks = savedData.getTrackNetworks();
        trains = savedData.getTrains();
        for (Train train : trains.values()) {
            GlobalStation station = train.getCurrentStation();
            if (station != null) station.trainArrived(train);
        }
        if (!trackNetworks.isEmpty() || !trains.isEmpty()) {
            LOGGER.info("[Create stand-in] Loaded {} track graphs and {} trains", trackNetworks.size(), trains.size());
        }
    }

    public void putGraph(TrackGraph graph) {
        trackNetworks.put(graph.id, graph);
        markTracksDirty();
    }

    public void removeGraph(TrackGraph graph) {
        trackNetworks.remove(graph.id);
        markTracksDirty();
    }

    /** Removes the graph; trains on it lose their graph and stop. */
    public void removeGraphAndGroup(TrackGraph graph) {
        removeGraph(graph);
        for (Train train : trains.values()) {
            if (train.graph == graph) {
                train.graph = null;
                train.speed = 0;
                train.targetSpeed = 0;
            }
        }
    }

    /** The station with this id on any graph, or null. */
    @Nullable
    public GlobalStation getStation(UUID id) {
        for (TrackGraph graph : trackNetworks.values()) {
            if (graph.getPoint(id) instanceof GlobalStation station) return station;
        }
        return null;
    }

    public void addTrain(Train train) {
        trains.put(train.id, train);
    }

    /** Moves every train one tick (Create does this once per server tick). */
    public void tick() {
        for (Train train : trains.values().toArray(new Train[0])) {
            if (Objects.equals(trains.get(train.id), train)) train.tick();
        }
    }

    public void markTracksDirty() { tracksDirty = true; }

    /** Forgets every graph and train (the server stopped). */
    public void cleanUp() {
        savedData = null;
        trackNetworks.clear();
        trains.clear();
        sync.finish();
        tracksDirty = false;
    }
}
