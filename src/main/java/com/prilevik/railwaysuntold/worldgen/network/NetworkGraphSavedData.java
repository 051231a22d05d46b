package com.prilevik.railwaysuntold.worldgen.network;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.prilevik.railwaysuntold.worldgen.village.AttemptedVillageTracker;
import com.prilevik.railwaysuntold.worldgen.village.PlacedStationTracker;
import com.prilevik.railwaysuntold.worldgen.village.VillageInfo;
import com.prilevik.railwaysuntold.worldgen.village.VillageTargetingSavedData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

/**
 * The railway network as a persisted graph: village nodes, the rail links between them, and the
 * registered station footprints (which also feed the station clearance index).
 *
 * <p>{@link VillageInfo} only becomes graph state through {@link #putDiscovered} /
 * {@link #recordIfAbsent}, which turn it into a {@link VillageNode}.
 */
public class NetworkGraphSavedData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Storage name for this data. Renaming it makes existing worlds load a fresh graph and rerun
     * the full legacy import.
     */
    static final String DATA_NAME = "railwaysuntold_network_graph";
    /**
     * Written on every save and required by the codec, but load never compares the stored value
     * against this one.
     */
    public static final int DATA_VERSION = 1;
    public static final String DATA_VERSION_KEY = "dataVersion";
    static final String LINKS_KEY = "links";
    static final String STATIONS_KEY = "stations";

    /**
     * Insertion-ordered maps keep the save order stable across load and save.
     */
    private final Map<UUID, VillageNode> villages = new LinkedHashMap<>();
    /**
     * Each link maps to its current version, so status changes replace the value under the same
     * key. isLinkBuilt looks up with a fresh RailLink(a, b), which relies on link equality
     * ignoring status.
     */
    private final Map<RailLink, RailLink> links = new LinkedHashMap<>();
    private final Map<UUID, StationNode> stations = new LinkedHashMap<>();
    /**
     * Not persisted. It is rebuilt from the station rows on load and kept in step only through
     * addStationNode.
     */
    private final PlacedStationTracker stationIndex = new PlacedStationTracker();
    /** True iff this instance was hydrated from an existing on-disk save (not a fresh empty one). */
    private final boolean loadedFromDisk;
    /** True iff the on-disk save carries a links section. A save without one gets its links derived
     *  from the legacy edges. */
    private final boolean linkSectionOnDisk;
    /** True iff the on-disk save carries a stations section. A save without one gets its placed
     *  stations read from the legacy tracker. */
    private final boolean stationSectionOnDisk;
    /**
     * These claim flags live in memory only, so each new instance evaluates its imports again.
     */
    private boolean migrationChecked;
    private boolean linkMigrationChecked;
    private boolean stationMigrationChecked;

    /**
     * The on-disk shape, kept separate from the runtime maps. Each list is decoded leniently (see
     * {@link #lenientList}) so a single bad row skips just that row.
     */
    private record SaveFile(int dataVersion, List<VillageNode> villages, List<RailLink> links,
                            List<StationNode> stations) {
        static final Codec<SaveFile> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf(DATA_VERSION_KEY).forGetter(SaveFile::dataVersion),
                lenientList(VillageNode.CODEC, "village node").optionalFieldOf("villages", List.of()).forGetter(SaveFile::villages),
                lenientList(RailLink.CODEC, "rail link").optionalFieldOf(LINKS_KEY, List.of()).forGetter(SaveFile::links),
                lenientList(StationNode.CODEC, "station node").optionalFieldOf(STATIONS_KEY, List.of()).forGetter(SaveFile::stations)
        ).apply(i, SaveFile::new));
    }

    /**
     * Wraps an element codec so that a single undecodable row is skipped with a WARN instead of
     * failing the whole list. Encoding warns-and-drops symmetrically, so a graph holding one bad
     * entry still saves, just without that entry.
     */
    private static <T> Codec<List<T>> lenientList(Codec<T> element, String what) {
        // Walk the raw list of dynamics so each element is parsed on its own.
        return Codec.PASSTHROUGH.listOf().xmap(
                dynamics -> {
                    // Decode side: a row that fails to parse is logged and left out, so the result
                    // can be shorter than the stored list.
                    List<T> out = new ArrayList<>(dynamics.size());
                    for (Dynamic<?> dynamic : dynamics) {
                        element.parse(dynamic)
                                .resultOrPartial(err -> LOGGER.warn("[GRAPH-SAVE] Skipping malformed {}: {}", what, err))
                                .ifPresent(out::add);
                    }
                    return out;
                },
                values -> {
                    // Encode side mirrors decode. Each value is encoded to NBT on its own and
                    // wrapped as a Dynamic, so one failure drops only that value.
                    List<Dynamic<?>> out = new ArrayList<>(values.size());
                    for (T value : values) {
                        DataResult<Tag> encoded = element.encodeStart(NbtOps.INSTANCE, value);
                        encoded.resultOrPartial(err -> LOGGER.warn("[GRAPH-SAVE] Dropping unencodable {}: {}", what, err))
                                .ifPresent(tag -> out.add(new Dynamic<>(NbtOps.INSTANCE, tag)));
                    }
                    return out;
                });
    }

    /**
     * A fresh graph has all section flags false, so the first get() runs the full legacy import.
     */
    public NetworkGraphSavedData() {
        this.loadedFromDisk = false;
        this.linkSectionOnDisk = false;
        this.stationSectionOnDisk = false;
    }

    /**
     * Decodes leniently: an individually undecodable record is dropped with a warning, and an
     * entirely corrupt tag degrades to an empty graph instead of throwing during level load.
     */
    private NetworkGraphSavedData(CompoundTag tag, HolderLookup.Provider registries) {
        // Set even when decoding fails below. A corrupt save therefore skips the village import,
        // and only absent link or station sections are still imported.
        this.loadedFromDisk = true;
        // Read from the raw tag so section presence does not depend on a successful decode.
        this.linkSectionOnDisk = tag.contains(LINKS_KEY, Tag.TAG_LIST);
        this.stationSectionOnDisk = tag.contains(STATIONS_KEY, Tag.TAG_LIST);
        Optional<SaveFile> file = SaveFile.CODEC.parse(NbtOps.INSTANCE, tag)
                .resultOrPartial(err -> LOGGER.error("[GRAPH-SAVE] Failed to load network graph, starting empty: {}", err));
        if (file.isEmpty()) {
            // Entirely corrupt tag: leave the maps empty rather than propagating out of level load.
            return;
        }
        // Villages must load before links, since link validation looks endpoints up in this map. A
        // repeated village id keeps the last row.
        for (VillageNode node : file.get().villages()) {
            this.villages.put(node.id(), node);
        }
        for (RailLink link : file.get().links()) {
            if (isLinkResolvable(link, "load")) {
                // A repeated link row keeps its first occurrence.
                this.links.putIfAbsent(link, link);
            }
        }
        for (StationNode station : file.get().stations()) {
            // Rebuild the clearance index from the registry.
            addStationNode(station);
        }
    }

    /** One place for a station row's two effects — registry membership and obstacle indexing —
     *  shared by {@link #load} and {@link #registerStation} so they cannot disagree. */
    private void addStationNode(StationNode station) {
        // Indexing only on first insert keeps the clearance index from holding a footprint twice
        // when a station id repeats.
        if (this.stations.putIfAbsent(station.id(), station) == null) {
            this.stationIndex.registerStation(station.minCorner(), station.maxCorner());
        }
    }

    /**
     * A link is accepted only if it joins two distinct endpoints that are both discovered village
     * nodes. Every link creation path (load, {@link #setPlannedLinks}, legacy import) goes through
     * here.
     */
    private boolean isLinkResolvable(RailLink link, String context) {
        if (link.isSelfLink()) {
            LOGGER.warn("[GRAPH-SAVE] Skipping degenerate self-link on village {} ({})", link.a(), context);
            return false;
        }
        for (UUID id : List.of(link.a(), link.b())) {
            VillageNode node = this.villages.get(id);
            // An attempt-only node exists but is not discovered, so it cannot anchor a link.
            if (node == null || !node.isDiscovered()) {
                LOGGER.warn("[GRAPH-SAVE] Skipping rail link {} <-> {}: endpoint {} has no center-bearing village node ({})",
                        link.a(), link.b(), id, context);
                return false;
            }
        }
        return true;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // The values are copied so the codec encodes a fixed view of the maps.
        SaveFile file = new SaveFile(DATA_VERSION, List.copyOf(this.villages.values()),
                List.copyOf(this.links.values()), List.copyOf(this.stations.values()));
        Optional<Tag> encoded = SaveFile.CODEC.encodeStart(NbtOps.INSTANCE, file)
                .resultOrPartial(err -> LOGGER.error("[GRAPH-SAVE] Failed to save network graph: {}", err));
        // The record codec yields a compound whose keys are merged into the caller's tag. When
        // encoding yields nothing, the tag is returned unchanged.
        if (encoded.isPresent() && encoded.get() instanceof CompoundTag compound) {
            tag.merge(compound);
        }
        return tag;
    }

    public static NetworkGraphSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        return new NetworkGraphSavedData(tag, registries);
    }

    public static NetworkGraphSavedData get(ServerLevel level) {
        // computeIfAbsent returns the cached instance on later calls, so the claim flags below
        // limit the imports to once per instance.
        NetworkGraphSavedData data = level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(NetworkGraphSavedData::new, NetworkGraphSavedData::load),
                DATA_NAME);
        // Each import phase is gated on what is missing: a fresh graph imports everything, while a
        // loaded save imports only the sections it does not carry yet.
        boolean importAll = data.claimMigrationCheck();
        boolean importLinks = data.claimLinkMigrationCheck();
        boolean importStations = data.claimStationMigrationCheck();
        if (importAll) {
            NetworkGraphUpgrader.importLegacy(VillageTargetingSavedData.get(level), data);
        } else {
            if (importLinks) {
                NetworkGraphUpgrader.importLegacyLinks(VillageTargetingSavedData.get(level), data);
            }
            if (importStations) {
                NetworkGraphUpgrader.importLegacyStations(VillageTargetingSavedData.get(level), data);
            }
        }
        return data;
    }

    /** True at most once per instance, and only for a graph not loaded from disk. */
    boolean claimMigrationCheck() {
        if (this.migrationChecked) {
            return false;
        }
        this.migrationChecked = true;
        return !this.loadedFromDisk;
    }

    /** True at most once per instance, and only when the save carries no links section. */
    boolean claimLinkMigrationCheck() {
        if (this.linkMigrationChecked) {
            return false;
        }
        this.linkMigrationChecked = true;
        return !this.linkSectionOnDisk;
    }

    /** True at most once per instance, and only when the save carries no stations section. */
    boolean claimStationMigrationCheck() {
        if (this.stationMigrationChecked) {
            return false;
        }
        this.stationMigrationChecked = true;
        return !this.stationSectionOnDisk;
    }

    // ---- Village nodes ----

    public Collection<VillageNode> villageNodes() {
        return Collections.unmodifiableCollection(this.villages.values());
    }

    @Nullable
    public VillageNode getVillage(UUID villageId) {
        return this.villages.get(villageId);
    }

    /** Centers of all discovered villages. */
    public List<BlockPos> discoveredVillageCenters() {
        // Attempt-only nodes have no center and add nothing, so the list can be shorter than the
        // node count.
        List<BlockPos> centers = new ArrayList<>(this.villages.size());
        this.villages.values().forEach(node -> node.center().ifPresent(centers::add));
        return centers;
    }

    /** Upsert with the freshest discovery data. */
    public void putDiscovered(VillageInfo info) {
        // Unlike recordIfAbsent, this overwrites an existing discovery. An existing node is
        // updated with withDiscovery rather than replaced by a fresh node.
        VillageNode existing = this.villages.get(info.villageId);
        this.villages.put(info.villageId, existing == null
                ? VillageNode.discovered(info)
                : existing.withDiscovery(info.center, info.villageType));
        setDirty();
    }

    /** First-come insert: never overwrites an existing discovery. Returns true if added. */
    public boolean recordIfAbsent(VillageInfo info) {
        VillageNode existing = this.villages.get(info.villageId);
        if (existing != null && existing.isDiscovered()) {
            return false;
        }
        // An attempt-only node gains the discovery data.
        this.villages.put(info.villageId, existing == null
                ? VillageNode.discovered(info)
                : existing.withDiscovery(info.center, info.villageType));
        setDirty();
        return true;
    }

    /** True iff the village's node records an attempt reason. */
    public boolean isVillageAttempted(UUID villageId) {
        VillageNode node = this.villages.get(villageId);
        return node != null && node.attemptReason().isPresent();
    }

    /**
     * Stamps the attempt onto the village's node. An id with no node yet gets an attempt-only,
     * discovery-less node.
     */
    public void markAttempted(@Nullable UUID villageId, @Nullable AttemptedVillageTracker.AttemptReason reason) {
        // A null id or null reason stores nothing, but setDirty below still runs.
        if (villageId != null && reason != null) {
            VillageNode existing = this.villages.get(villageId);
            this.villages.put(villageId, existing == null
                    ? VillageNode.attemptOnly(villageId, reason)
                    : existing.withAttempt(reason));
        }
        setDirty();
    }

    // ---- Links ----

    public Collection<RailLink> links() {
        return Collections.unmodifiableCollection(this.links.values());
    }

    public boolean hasNoLinks() {
        return this.links.isEmpty();
    }

    /** Replaces all links with the resolvable ones from {@code newLinks}. */
    public void setPlannedLinks(List<RailLink> newLinks) {
        // Clearing first discards every earlier link and its status; only what newLinks carries
        // survives. An empty list removes all links.
        this.links.clear();
        for (RailLink planned : newLinks) {
            if (isLinkResolvable(planned, "setPlannedLinks")) {
                // A pair repeated in newLinks keeps its first entry.
                this.links.putIfAbsent(planned, planned);
            }
        }
        setDirty();
    }

    public List<RailLink> linksWithStatus(RailLink.LinkStatus status) {
        List<RailLink> result = new ArrayList<>();
        this.links.values().forEach(link -> {
            if (link.status() == status) {
                result.add(link);
            }
        });
        return result;
    }

    /** True iff a link between the pair exists and has reached BUILT. */
    public boolean isLinkBuilt(UUID a, UUID b) {
        RailLink link = this.links.get(new RailLink(a, b));
        return link != null && link.status() == RailLink.LinkStatus.BUILT;
    }

    /** PLANNED|ABANDONED to BUILDING. */
    public int markLinksBuilding(@Nullable UUID villageId, UUID headId) {
        return transitionTouching(villageId,
                EnumSet.of(RailLink.LinkStatus.PLANNED, RailLink.LinkStatus.ABANDONED),
                RailLink.LinkStatus.BUILDING, headId);
    }

    /** PLANNED|BUILDING|ABANDONED to BUILT. */
    public int markLinksBuilt(@Nullable UUID villageId, UUID headId) {
        return transitionTouching(villageId,
                EnumSet.of(RailLink.LinkStatus.PLANNED, RailLink.LinkStatus.BUILDING, RailLink.LinkStatus.ABANDONED),
                RailLink.LinkStatus.BUILT, headId);
    }

    public int markLinksAbandoned(@Nullable UUID villageId, UUID headId) {
        // Only BUILDING reverts. A BUILT link never leaves BUILT through these transitions.
        return transitionTouching(villageId,
                EnumSet.of(RailLink.LinkStatus.BUILDING),
                RailLink.LinkStatus.ABANDONED, headId);
    }

    private int transitionTouching(@Nullable UUID villageId, Set<RailLink.LinkStatus> from,
                                   RailLink.LinkStatus to, UUID headId) {
        // A null village touches nothing: the result is 0 and the data is not dirtied.
        if (villageId == null) {
            return 0;
        }
        int changed = 0;
        for (Map.Entry<RailLink, RailLink> entry : this.links.entrySet()) {
            RailLink link = entry.getValue();
            if (link.touches(villageId) && from.contains(link.status()) && link.status() != to) {
                // Replacing the value through the entry is not a structural change, so it is
                // allowed mid-iteration. Every transitioned link records headId.
                entry.setValue(link.withStatus(to, Optional.of(headId)));
                changed++;
            }
        }
        if (changed > 0) {
            setDirty();
        }
        return changed;
    }

    // ---- Stations ----

    public Collection<StationNode> stationNodes() {
        return Collections.unmodifiableCollection(this.stations.values());
    }

    @Nullable
    public StationNode getStation(UUID id) {
        return this.stations.get(id);
    }

    public int stationCount() {
        return this.stations.size();
    }

    // ---- Station clearance index ----

    @Nullable
    public PlacedStationTracker.StationBounds stationIntersectingTrajectory(int x0, int z0, int x1, int z1, int y) {
        return this.stationIndex.getStationIntersectingTrajectory(x0, z0, x1, z1, y);
    }

    /**
     * Registers a station footprint. A footprint whose node id is already registered is left as is
     * and the registered node is returned; the data is dirtied only when a node is added.
     *
     * @return the node now registered for this footprint
     */
    public StationNode registerStation(BlockPos minCorner, BlockPos maxCorner, Optional<UUID> villageId) {
        // Identity is the id that StationNode.of derives. A matching id returns the stored node
        // unchanged, ignoring this villageId.
        StationNode candidate = StationNode.of(minCorner, maxCorner, villageId);
        StationNode existing = this.stations.get(candidate.id());
        if (existing != null) {
            return existing;
        }
        addStationNode(candidate);
        setDirty();
        return candidate;
    }

    /**
     * Sets {@code name} on the first station footprint that horizontally contains {@code pos}.
     *
     * @return true if a registered station footprint contained {@code pos}
     */
    public boolean nameStation(BlockPos pos, String name) {
        // Stations are scanned in registration order, so with overlapping footprints the earliest
        // one is named. An existing name is replaced.
        for (Map.Entry<UUID, StationNode> entry : this.stations.entrySet()) {
            if (entry.getValue().containsHorizontally(pos)) {
                entry.setValue(entry.getValue().withName(name));
                setDirty();
                return true;
            }
        }
        LOGGER.warn("[GRAPH-SAVE] nameStation: no station node contains {} - name '{}' not linked", pos, name);
        return false;
    }

    // ---- One-time migration import (driven by NetworkGraphUpgrader; package-private seams) ----

    /** Imports one legacy connection edge. Returns false if it is unresolvable or already exists. */
    boolean importLink(RailLink link) {
        // The import seams never call setDirty; the upgrader dirties once per import pass.
        if (!isLinkResolvable(link, "legacy import")) {
            return false;
        }
        return this.links.putIfAbsent(link, link) == null;
    }

    /**
     * Promotes every PLANNED link with a {@code STATION_PLACED} endpoint to BUILT.
     *
     * @return the number of links promoted to BUILT
     */
    int deriveBuiltLinksFromStationPlaced() {
        int promoted = 0;
        for (Map.Entry<RailLink, RailLink> entry : this.links.entrySet()) {
            RailLink link = entry.getValue();
            // Only PLANNED links are promoted; BUILDING and ABANDONED links stay as they are.
            // Promoted links carry no head id, and the data is not dirtied here.
            if (link.status() != RailLink.LinkStatus.PLANNED
                    || (!endpointStationPlaced(link.a()) && !endpointStationPlaced(link.b()))) {
                continue;
            }
            entry.setValue(link.withStatus(RailLink.LinkStatus.BUILT, Optional.empty()));
            promoted++;
        }
        return promoted;
    }

    private boolean endpointStationPlaced(UUID villageId) {
        return isVillageBuilt(villageId);
    }

    /** True iff this village's recorded attempt reason is {@code STATION_PLACED}. Unknown villages
     *  read false. */
    public boolean isVillageBuilt(UUID villageId) {
        VillageNode node = this.villages.get(villageId);
        return node != null && node.attemptReason().orElse(null)
                == AttemptedVillageTracker.AttemptReason.STATION_PLACED;
    }

    /** Imports one discovered village without overwriting existing discovery data. An attempt-only
     *  node gains the discovery. */
    void importDiscovered(UUID villageId, BlockPos center, String villageType) {
        VillageNode existing = this.villages.get(villageId);
        // Unlike putDiscovered, an already discovered node is left untouched.
        if (existing == null) {
            this.villages.put(villageId, new VillageNode(villageId, Optional.of(center), villageType, Optional.empty()));
        } else if (!existing.isDiscovered()) {
            this.villages.put(villageId, existing.withDiscovery(center, villageType));
        }
    }

    /** Imports one legacy placed-station footprint as a village-unattributed station node. Returns
     *  false if a node with the same id is already registered. */
    boolean importStation(BlockPos minCorner, BlockPos maxCorner) {
        // Imported stations carry no village. Identity still comes from the derived id, so a
        // footprint already registered is skipped.
        StationNode candidate = StationNode.of(minCorner, maxCorner, Optional.empty());
        if (this.stations.containsKey(candidate.id())) {
            return false;
        }
        addStationNode(candidate);
        return true;
    }

    /**
     * Imports one legacy attempt. Returns true only when a new attempt-only node was created; an
     * existing node keeps any attempt reason it already has.
     */
    boolean importAttempt(UUID villageId, AttemptedVillageTracker.AttemptReason reason) {
        VillageNode existing = this.villages.get(villageId);
        // The return value counts attempt-only tombstones, so merging onto an existing node
        // returns false even when it sets the reason.
        if (existing == null) {
            this.villages.put(villageId, VillageNode.attemptOnly(villageId, reason));
            return true;
        }
        if (existing.attemptReason().isEmpty()) {
            this.villages.put(villageId, existing.withAttempt(reason));
        }
        return false;
    }
}
