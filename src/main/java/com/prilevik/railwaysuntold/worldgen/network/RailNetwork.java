package com.prilevik.railwaysuntold.worldgen.network;

import com.prilevik.railwaysuntold.worldgen.village.AttemptedVillageTracker;
import com.prilevik.railwaysuntold.worldgen.village.PlacedStationTracker;
import com.prilevik.railwaysuntold.worldgen.village.StationBlockProtection;
import com.prilevik.railwaysuntold.worldgen.village.VillageInfo;
import com.prilevik.railwaysuntold.worldgen.village.VillageTargetingSavedData;
import com.prilevik.railwaysuntold.worldgen.village.network.VillageNetworkPlanner;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * The per-dimension facade over the rail network.
 *
 * <p>This class owns no persistent state of its own. Node, station and link queries forward to
 * {@link NetworkGraphSavedData}; claims and station block protection forward to
 * {@link VillageTargetingSavedData} for this level.
 */
public final class RailNetwork {

    /**
     * Entries are never evicted except by clearAll, so each level stays referenced until then. The
     * concurrent map lets get be called from several threads without outside locking.
     */
    private static final Map<ServerLevel, RailNetwork> INSTANCES = new ConcurrentHashMap<>();

    private final ServerLevel level;

    private RailNetwork(ServerLevel level) {
        this.level = level;
    }

    /** The network for this level. One per {@link ServerLevel}. */
    public static RailNetwork get(ServerLevel level) {
        // computeIfAbsent creates at most one facade per level key.
        return INSTANCES.computeIfAbsent(level, RailNetwork::new);
    }

    /** Drop all cached networks. No persistent state of its own - nothing to save. */
    public static void clearAll() {
        // Only the facades are dropped. The next get builds a new one over the same saved data.
        INSTANCES.clear();
    }

    /**
     * The saved data is looked up on every call instead of cached, so this facade holds no state
     * that could go stale.
     */
    private VillageTargetingSavedData data() {
        return VillageTargetingSavedData.get(level);
    }

    private NetworkGraphSavedData graph() {
        return NetworkGraphSavedData.get(level);
    }

    // ==================== Village discovery / lifecycle (node set) ====================

    /** Centers of every discovered village. Derived from the node graph. */
    public List<BlockPos> discoveredVillageCenters() {
        return graph().discoveredVillageCenters();
    }

    /** Registers a discovered village node. */
    public void recordVillage(VillageInfo village) {
        graph().putDiscovered(village);
    }

    // ---- Scan / processing markers ----

    public boolean isVillageAttempted(UUID villageId) {
        return graph().isVillageAttempted(villageId);
    }

    /**
     * A null id is forwarded unchanged to the graph.
     */
    public void markVillageAttempted(@Nullable UUID villageId, AttemptedVillageTracker.AttemptReason reason) {
        graph().markAttempted(villageId, reason);
    }

    /** The persistent node for a village (null if unknown). */
    @Nullable
    public VillageNode villageNode(UUID villageId) {
        return graph().getVillage(villageId);
    }

    // ---- Claim ownership ----

    public boolean isVillageClaimed(UUID villageId) {
        // Claims are read from the targeting data, while built state at isVillageBuilt comes from
        // the graph. The two answers come from separate stores.
        return data().getAssignmentTracker().isVillageAssigned(villageId);
    }

    public boolean isVillageClaimedBy(UUID villageId, UUID headId) {
        return data().getAssignmentTracker().isAssignedTo(villageId, headId);
    }

    /** True once the graph records {@code villageId} as built. */
    public boolean isVillageBuilt(UUID villageId) {
        return graph().isVillageBuilt(villageId);
    }

    /** Tries to claim a village for a head. */
    public boolean claimVillage(UUID villageId, UUID headId) {
        return data().getAssignmentTracker().assignVillage(villageId, headId);
    }

    /** Tries to reassign a village to a head. */
    public boolean reclaimVillage(UUID villageId, UUID headId) {
        return data().getAssignmentTracker().reassignVillage(villageId, headId);
    }

    /** Releases a head from its claim. */
    public void releaseClaim(UUID headId) {
        data().getAssignmentTracker().unassignHead(headId);
    }

    // ---- Claim angular registry ----

    public void registerClaimAngle(UUID headId, double angle, boolean isOriginalHead) {
        data().getAssignmentTracker().registerHeadAngle(headId, angle, isOriginalHead);
    }

    public boolean isClaimAngleTooClose(double candidateAngle, UUID excludeHeadId, double minSeparation) {
        return data().getAssignmentTracker().isAngleTooClose(candidateAngle, excludeHeadId, minSeparation);
    }

    /**
     * All thresholds and the branch flag are passed through unchanged. This class applies no
     * separation rule itself.
     */
    public boolean isClaimAngleTooClose(double candidateAngle, UUID excludeHeadId, double originalSeparation,
                                        double branchSeparation, boolean isBranch) {
        return data().getAssignmentTracker().isAngleTooClose(candidateAngle, excludeHeadId,
                originalSeparation, branchSeparation, isBranch);
    }

    // ---- Station geometry ----

    /** The station the given trajectory intersects, or null. */
    @Nullable
    public PlacedStationTracker.StationBounds stationIntersectingTrajectory(int x0, int z0, int x1, int z1, int y) {
        return graph().stationIntersectingTrajectory(x0, z0, x1, z1, y);
    }

    /** True if {@code pos} is a protected station block. */
    public boolean isStationBlock(BlockPos pos) {
        return data().getStationBlockProtection().isProtected(pos);
    }

    public int stationCount() {
        return graph().stationCount();
    }

    // ==================== Stations + link graph ====================

    /**
     * Registers a station footprint as a node in the graph.
     *
     * @return the node now identifying this footprint.
     */
    public StationNode registerStation(BlockPos minCorner, BlockPos maxCorner, Optional<UUID> villageId) {
        return graph().registerStation(minCorner, maxCorner, villageId);
    }

    /** Names the station at {@code pos}. Returns true if the graph accepted the name. */
    public boolean nameStation(BlockPos pos, String name) {
        return graph().nameStation(pos, name);
    }

    /** The node for this station, or null. */
    @Nullable
    public StationNode stationNode(UUID id) {
        return graph().getStation(id);
    }

    /** True if {@code pos} lies within a 16-block margin around the station's footprint (X/Z only). */
    public static boolean isStationArrival(BlockPos pos, PlacedStationTracker.StationBounds station) {
        // The margin is inclusive on both sides and Y is ignored. Example: a footprint spanning X
        // 100..120 accepts X 84..136.
        int margin = 16;
        return pos.getX() >= station.minCorner.getX() - margin && pos.getX() <= station.maxCorner.getX() + margin
                && pos.getZ() >= station.minCorner.getZ() - margin && pos.getZ() <= station.maxCorner.getZ() + margin;
    }

    /** The station block protection index for this level. */
    public StationBlockProtection stationBlockIndex() {
        // Changes made through this index persist only after markStationBlocksDirty.
        return data().getStationBlockProtection();
    }

    /** Marks the per-level saved data dirty. */
    public void markStationBlocksDirty() {
        // This marks the whole per-level targeting data dirty, not just the station blocks.
        data().setDirty();
    }

    // --- Planned edges -----------------------------------------------------------------------------

    /** The planned links near {@code origin}. Thin wrapper over the planner. */
    public List<RailLink> plannedLinksNear(BlockPos origin, int radiusBlocks) {
        // Links come from the planner for the given radius, not from a scan of the graph.
        return VillageNetworkPlanner.getLinksFrom(level, origin, radiusBlocks);
    }

    /** An immutable copy of every link in this dimension's graph. */
    public List<RailLink> allPlannedLinks() {
        // This is a snapshot. Later graph changes do not show up in the returned list, and the
        // list cannot be modified.
        return List.copyOf(graph().links());
    }

    // --- Edge lifecycle ----------------------------------------------------------------------------
    // Thin wrappers over the graph mutators.

    public int markLinksBuilding(UUID villageId, UUID headId) {
        return graph().markLinksBuilding(villageId, headId);
    }

    public int markLinksBuilt(UUID villageId, UUID headId) {
        return graph().markLinksBuilt(villageId, headId);
    }

    public int markLinksAbandoned(UUID villageId, UUID headId) {
        return graph().markLinksAbandoned(villageId, headId);
    }

    // ==================== Plan compute ====================

    /** Computes the network plan for this level if it is stale. */
    public void ensureNetworkPlanned() {
        VillageNetworkPlanner.computeIfStale(level);
    }
}
