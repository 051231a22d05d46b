// Stand-in for Create's RailwaySavedData: the server's railway (every track graph with its nodes, edges and stations,
// every train with its carriages), kept in the overworld's saved data and read back when the server starts again.
// Holds only what Railways Untold calls (through Create.RAILWAYS) and what a restart needs.
package com.simibubi.create.content.trains;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.TrackGraph;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class RailwaySavedData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** The name of the saved data file (data/create_tracks.dat). */
    public static final String NAME = "create_tracks";

    private final Map<UUID, TrackGraph> trackNetworks = new LinkedHashMap<>();
    private final Map<UUID, Train> trains = new LinkedHashMap<>();

    public Map<UUID, TrackGraph> getTrackNetworks() { return trackNetworks; }

    public Map<UUID, Train> getTrains() { return trains; }

    /** Trains move every tick, so the railway is written on every save. */
    @Override
    public boolean isDirty() { return true; }

    @Override
    public CompoundTag save(CompoundTag tag) {
        ListTag graphs = new ListTag();
        trackNetworks.values().forEach(graph -> graphs.add(graph.write()));
        tag.put("RailGraphs", graphs);
        ListTag trainsTag = new ListTag();
        for (Train train : trains.values()) {
            if (train.graph != null && !train.invalid) trainsTag.add(train.write());
        }
        tag.put("Trains", trainsTag);
        return tag;
    }

    /** The railway saved in the tag; the trains' carriage entities go back into the level (or their own dimension). */
    public static RailwaySavedData load(CompoundTag tag, ServerLevel level) {
        RailwaySavedData data = new RailwaySavedData();
        ListTag graphs = tag.getList("RailGraphs", Tag.TAG_COMPOUND);
        for (int i = 0; i < graphs.size(); i++) {
            TrackGraph graph = TrackGraph.read(graphs.getCompound(i));
            data.trackNetworks.put(graph.id, graph);
        }
        ListTag trainsTag = tag.getList("Trains", Tag.TAG_COMPOUND);
        for (int i = 0; i < trainsTag.size(); i++) {
            Train train = Train.read(trainsTag.getCompound(i), data.trackNetworks, level);
            if (train == null) {
                LOGGER.warn("[Create stand-in] A saved train is no longer on its track graph; dropped");
                continue;
            }
            data.trains.put(train.id, train);
        }
        return data;
    }
}
