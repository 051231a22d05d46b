/*
 * Keeps one level's village targeting state in a single saved-data object, with each tracker
 * written under its own tag key. get fetches or creates the instance through the level's data
 * storage and then attaches the level. Attaching is what lets the attempted tracker and
 * getStationTracker reach the network graph, so an instance fresh from load has no graph link
 * until get attaches it. getStationTracker copies the graph's station nodes into the local tracker
 * on each call. save writes whatever that tracker holds at the time.
 */
package com.prilevik.railwaysuntold.worldgen.village;

import com.prilevik.railwaysuntold.worldgen.network.NetworkGraphSavedData;
import com.prilevik.railwaysuntold.worldgen.network.StationNode;
import com.prilevik.railwaysuntold.worldgen.village.network.StructureConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-level village state: discovered villages, attempts, head claims, placed stations, serviced
 * village bounds, protected station blocks and the legacy network edges.
 *
 * <p>The newer network graph ({@link NetworkGraphSavedData}) imports this data once and keeps its
 * own village nodes and station index. Attempts written here reach the graph (and the graph's reach
 * here) through {@link AttemptedVillageTracker}; stations the graph registers are added to this
 * station tracker when it is read, so collision scans and clearing see every station.
 */
public class VillageTargetingSavedData extends SavedData {
    /**
     * Key under which the level's data storage loads and saves this object.
     */
    static final String DATA_NAME = "railwaysuntold_village_targeting";

    /** A discovered village as saved: id, center and type. */
    public static class VillageData {
        public final UUID villageId;
        public final BlockPos center;
        public final String villageType;

        public VillageData(UUID villageId, BlockPos center, String villageType) {
            this.villageId = villageId;
            this.center = center;
            this.villageType = villageType;
        }
    }

    /**
     * The synchronized wrapper guards single operations only; iteration must hold the map's lock,
     * as getDiscoveredVillages does. Insertion order is kept, so saves list villages in the order
     * they were first put.
     */
    private final Map<UUID, VillageData> discoveredVillages = Collections.synchronizedMap(new LinkedHashMap<>());
    private final AttemptedVillageTracker attemptedTracker = new AttemptedVillageTracker();
    private final VillageAssignmentTracker assignmentTracker = new VillageAssignmentTracker();
    private final PlacedStationTracker stationTracker = new PlacedStationTracker();
    private final ServicedVillageBoundsTracker servicedBoundsTracker = new ServicedVillageBoundsTracker();
    private final StationBlockProtection stationBlockProtection = new StationBlockProtection();
    private final List<StructureConnection> networkEdges = Collections.synchronizedList(new ArrayList<>());
    /**
     * Not saved; null until get attaches a level, and while null getStationTracker skips the graph
     * merge.
     */
    private ServerLevel level;

    public static VillageTargetingSavedData get(ServerLevel level) {
        // load runs when saved data exists, the no-argument constructor when it does not; either
        // way the attach below runs on every call.
        VillageTargetingSavedData data = level.getDataStorage().computeIfAbsent(
            VillageTargetingSavedData::load, VillageTargetingSavedData::new, DATA_NAME);
        data.attach(level);
        return data;
    }

    private synchronized void attach(ServerLevel level) {
        // Re-links only when the level instance changes, so repeated get calls do not relink the
        // tracker each time.
        if (this.level != level) {
            this.level = level;
            attemptedTracker.linkGraph(() -> NetworkGraphSavedData.get(level));
        }
    }

    /** Records a located village (first discovery wins; later ones only refresh the center). */
    public void recordDiscovered(VillageInfo village) {
        // put replaces the whole entry, type included. The data is flagged dirty only for a new id
        // or a moved center, so a type change alone does not mark it for saving.
        VillageData previous = discoveredVillages.put(village.villageId,
            new VillageData(village.villageId, village.center, village.villageType));
        if (previous == null || !previous.center.equals(village.center)) {
            setDirty();
        }
    }

    public Map<UUID, VillageData> getDiscoveredVillages() {
        synchronized (discoveredVillages) {
            // Returns a snapshot taken under the map's lock, so callers can iterate it while other
            // threads add villages.
            return Map.copyOf(discoveredVillages);
        }
    }

    public AttemptedVillageTracker getAttemptedTracker() {
        return attemptedTracker;
    }

    public VillageAssignmentTracker getAssignmentTracker() {
        return assignmentTracker;
    }

    /** Station footprints, including the ones registered only in the network graph. */
    public PlacedStationTracker getStationTracker() {
        // Each call re-registers every station node of the graph; this save reads the field
        // directly and so writes only stations merged by an earlier getter call.
        ServerLevel attached = level;
        if (attached != null) {
            for (StationNode node : NetworkGraphSavedData.get(attached).stationNodes()) {
                stationTracker.registerStation(node.minCorner(), node.maxCorner());
            }
        }
        return stationTracker;
    }

    public ServicedVillageBoundsTracker getServicedBoundsTracker() {
        return servicedBoundsTracker;
    }

    public StationBlockProtection getStationBlockProtection() {
        return stationBlockProtection;
    }

    public List<StructureConnection> getNetworkEdges() {
        synchronized (networkEdges) {
            // Snapshot under the list's lock, for the same reason as the discovered-village copy.
            return List.copyOf(networkEdges);
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag) {
        ListTag villages = new ListTag();
        for (VillageData village : getDiscoveredVillages().values()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", village.villageId);
            // The center is packed into one long; load unpacks it with BlockPos.of.
            entry.putLong("Center", village.center.asLong());
            entry.putString("Type", village.villageType);
            villages.add(entry);
        }
        tag.put("DiscoveredVillages", villages);
        tag.put("AttemptedVillages", attemptedTracker.save());
        tag.put("Assignments", assignmentTracker.save());
        tag.put("PlacedStations", stationTracker.save());
        tag.put("ServicedBounds", servicedBoundsTracker.save());
        tag.put("StationBlocks", stationBlockProtection.save());
        ListTag edges = new ListTag();
        for (StructureConnection edge : getNetworkEdges()) {
            edges.add(edge.save());
        }
        tag.put("NetworkEdges", edges);
        return tag;
    }

    public static VillageTargetingSavedData load(CompoundTag tag) {
        VillageTargetingSavedData data = new VillageTargetingSavedData();
        // A missing key yields an empty list, so saves written without one load with no villages.
        ListTag villages = tag.getList("DiscoveredVillages", Tag.TAG_COMPOUND);
        for (int i = 0; i < villages.size(); i++) {
            CompoundTag entry = villages.getCompound(i);
            UUID id = entry.getUUID("Id");
            data.discoveredVillages.put(id, new VillageData(id, BlockPos.of(entry.getLong("Center")), entry.getString("Type")));
        }
        data.attemptedTracker.load(tag.getList("AttemptedVillages", Tag.TAG_COMPOUND));
        // A missing compound yields an empty tag, which is passed to the tracker to load from.
        data.assignmentTracker.load(tag.getCompound("Assignments"));
        data.stationTracker.load(tag.getList("PlacedStations", Tag.TAG_COMPOUND));
        data.servicedBoundsTracker.load(tag.getCompound("ServicedBounds"));
        data.stationBlockProtection.load(tag.getCompound("StationBlocks"));
        ListTag edges = tag.getList("NetworkEdges", Tag.TAG_COMPOUND);
        for (int i = 0; i < edges.size(); i++) {
            // Each edge is rebuilt from its packed From and To positions.
            data.networkEdges.add(StructureConnection.load(edges.getCompound(i)));
        }
        return data;
    }
}
