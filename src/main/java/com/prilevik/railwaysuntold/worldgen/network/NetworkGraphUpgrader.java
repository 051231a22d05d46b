package com.prilevik.railwaysuntold.worldgen.network;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.worldgen.village.AttemptedVillageTracker;
import com.prilevik.railwaysuntold.worldgen.village.PlacedStationTracker;
import com.prilevik.railwaysuntold.worldgen.village.VillageInfo;
import com.prilevik.railwaysuntold.worldgen.village.VillageTargetingSavedData;
import com.prilevik.railwaysuntold.worldgen.village.network.StructureConnection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.slf4j.Logger;

/**
 * Migration import of the legacy {@link VillageTargetingSavedData} state (discovered villages,
 * attempts, network edges and placed stations) into the {@link NetworkGraphSavedData} graph.
 */
public final class NetworkGraphUpgrader {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Both constants feed the VillageInfo built in mintEndpointId, so changing either changes
     * every endpoint id minted afterwards.
     */
    static final int LEGACY_EDGE_SPACING = 34;
    static final String LEGACY_EDGE_STRUCTURE_SET = "minecraft:villages";

    private NetworkGraphUpgrader() {}

    public record ImportSummary(int discoveredIn, int attemptsIn, int nodesOut, int attemptOnlyNodes) {
        public boolean importedAnything() {
            // Counts inputs, not changes: any legacy row makes this true even if every row was
            // already in the graph.
            return discoveredIn > 0 || attemptsIn > 0;
        }
    }

    public record LinkImportSummary(int edgesIn, int linksOut, int droppedZeroEndpoint, int droppedSelfLink,
                                    int endpointsAdopted, int endpointsMinted, int nodesMinted, int linksBuilt) {
        public boolean importedAnything() {
            // Only links actually added count. Edges that were dropped or matched an existing link
            // do not.
            return linksOut > 0;
        }
    }

    public record StationImportSummary(int stationsIn, int nodesOut, int droppedDegenerate) {
        public boolean importedAnything() {
            return nodesOut > 0;
        }
    }

    /**
     * Imports the legacy discovered villages and attempts, then always runs the link and station
     * imports as well.
     */
    public static ImportSummary importLegacy(VillageTargetingSavedData legacy, NetworkGraphSavedData graph) {
        Map<UUID, VillageTargetingSavedData.VillageData> discovered = legacy.getDiscoveredVillages();
        Map<UUID, AttemptedVillageTracker.AttemptReason> attempts =
                legacy.getAttemptedTracker().getAttemptedVillages();

        ImportSummary summary;
        // With nothing to merge there is no dirtying and no log, but the link and station imports
        // below still run.
        if (discovered.isEmpty() && attempts.isEmpty()) {
            summary = new ImportSummary(0, 0, graph.villageNodes().size(), 0);
        } else {
            // Discovered first, so attempts merge onto existing discovered nodes.
            for (VillageTargetingSavedData.VillageData village : discovered.values()) {
                graph.importDiscovered(village.villageId, village.center, village.villageType);
            }
            int attemptOnly = 0;
            for (Map.Entry<UUID, AttemptedVillageTracker.AttemptReason> attempt : attempts.entrySet()) {
                if (graph.importAttempt(attempt.getKey(), attempt.getValue())) {
                    attemptOnly++;
                }
            }
            // Dirtied unconditionally, since the import seams never dirty.
            graph.setDirty();
            summary = new ImportSummary(discovered.size(), attempts.size(),
                    graph.villageNodes().size(), attemptOnly);
            LOGGER.info("[GRAPH-MIGRATE] Imported legacy village targeting into the network graph: {} discovered villages + {} attempts -> {} nodes ({} attempt-only tombstones)",
                    summary.discoveredIn(), summary.attemptsIn(), summary.nodesOut(), summary.attemptOnlyNodes());
        }
        // Always run, so a full import covers every section. get() relies on this and does not run
        // them again after importLegacy.
        importLegacyLinks(legacy, graph);
        importLegacyStations(legacy, graph);
        return summary;
    }

    /**
     * Converts the legacy network edges into rail links. Endpoints are matched to village nodes by
     * X/Z; unmatched endpoints get a minted id and node. Afterwards links touching a
     * {@code STATION_PLACED} village are promoted to BUILT, also when there are no legacy edges.
     *
     * @return what was converted and dropped
     */
    public static LinkImportSummary importLegacyLinks(VillageTargetingSavedData legacy, NetworkGraphSavedData graph) {
        List<StructureConnection> edges = legacy.getNetworkEdges();
        if (edges.isEmpty()) {
            // Promotion runs even without edges, so links already in the graph still pick up
            // STATION_PLACED villages.
            int builtOnly = graph.deriveBuiltLinksFromStationPlaced();
            if (builtOnly > 0) {
                graph.setDirty();
            }
            return new LinkImportSummary(0, 0, 0, 0, 0, 0, 0, builtOnly);
        }

        // The X/Z index ignores Y. When two nodes share X/Z, the first one seen wins.
        Map<Long, UUID> centersByXZ = new HashMap<>();
        for (VillageNode node : graph.villageNodes()) {
            node.center().ifPresent(center -> centersByXZ.putIfAbsent(packXZ(center), node.id()));
        }

        int linksOut = 0;
        int droppedZero = 0;
        int droppedSelf = 0;
        int adopted = 0;
        int minted = 0;
        int nodesMinted = 0;
        for (StructureConnection edge : edges) {
            // An edge with a ZERO endpoint is dropped.
            if (BlockPos.ZERO.equals(edge.from()) || BlockPos.ZERO.equals(edge.to())) {
                droppedZero++;
                continue;
            }
            UUID fromId = centersByXZ.get(packXZ(edge.from()));
            UUID toId = centersByXZ.get(packXZ(edge.to()));
            // Counted before the self-link check, so the endpoints of dropped self-links still
            // count as adopted or minted.
            adopted += (fromId != null ? 1 : 0) + (toId != null ? 1 : 0);
            minted += (fromId == null ? 1 : 0) + (toId == null ? 1 : 0);
            if (fromId == null) {
                fromId = mintEndpointId(edge.from());
            }
            if (toId == null) {
                toId = mintEndpointId(edge.to());
            }
            // Both endpoints can resolve to one id, for example when both share X/Z with the same
            // node.
            if (fromId.equals(toId)) {
                droppedSelf++;
                continue;
            }
            // A link may only reference discovered nodes, so endpoints without one get a node
            // centered on the edge position.
            nodesMinted += ensureEndpointNode(graph, fromId, edge.from(), centersByXZ);
            nodesMinted += ensureEndpointNode(graph, toId, edge.to(), centersByXZ);
            // importLink rejects duplicates, so linksOut counts distinct new links only.
            if (graph.importLink(new RailLink(fromId, toId))) {
                linksOut++;
            }
        }
        // Runs after all edges so that freshly imported links are promoted as well.
        int linksBuilt = graph.deriveBuiltLinksFromStationPlaced();
        LinkImportSummary summary = new LinkImportSummary(edges.size(), linksOut, droppedZero,
                droppedSelf, adopted, minted, nodesMinted, linksBuilt);
        // An import that changed nothing neither dirties nor logs.
        if (summary.importedAnything() || linksBuilt > 0) {
            graph.setDirty();
            LOGGER.info("[GRAPH-MIGRATE] Imported legacy network edges into the graph: {} edges -> {} links ({} zero-endpoint rows dropped, {} self-links dropped, {} endpoints adopted by X/Z match, {} minted, {} endpoint nodes created, {} links derived BUILT from a STATION_PLACED endpoint)",
                    summary.edgesIn(), summary.linksOut(), summary.droppedZeroEndpoint(),
                    summary.droppedSelfLink(), summary.endpointsAdopted(), summary.endpointsMinted(),
                    summary.nodesMinted(), summary.linksBuilt());
        }
        return summary;
    }

    /**
     * Imports the legacy placed stations as station nodes with no village or name linkage. Footprints
     * with zero horizontal extent are dropped; footprints already registered are skipped.
     *
     * @return what was converted and dropped
     */
    public static StationImportSummary importLegacyStations(VillageTargetingSavedData legacy,
                                                            NetworkGraphSavedData graph) {
        List<PlacedStationTracker.StationBounds> placed = legacy.getStationTracker().getPlacedStations();
        if (placed.isEmpty()) {
            return new StationImportSummary(0, 0, 0);
        }
        int nodesOut = 0;
        int dropped = 0;
        for (PlacedStationTracker.StationBounds station : placed) {
            BlockPos min = station.minCorner;
            BlockPos max = station.maxCorner;
            // Dropped only when X and Z both coincide; a footprint collapsed on just one axis is
            // kept.
            if (min.getX() == max.getX() && min.getZ() == max.getZ()) {
                LOGGER.warn("[GRAPH-MIGRATE] Dropping degenerate station bounds {} -> {} (zero footprint)",
                        min, max);
                dropped++;
                continue;
            }
            // A footprint whose derived id is already registered returns false and is not counted.
            if (graph.importStation(min, max)) {
                nodesOut++;
            }
        }
        StationImportSummary summary = new StationImportSummary(placed.size(), nodesOut, dropped);
        if (summary.importedAnything()) {
            graph.setDirty();
            LOGGER.info("[GRAPH-MIGRATE] Imported legacy placed stations into the graph: {} stations -> {} station nodes ({} degenerate rows dropped); village/name linkage empty (legacy stored none)",
                    summary.stationsIn(), summary.nodesOut(), summary.droppedDegenerate());
        }
        return summary;
    }

    /** Id for an edge endpoint that matched no village node. */
    private static UUID mintEndpointId(BlockPos endpoint) {
        // The village type is empty. The id comes from VillageInfo's own derivation over the
        // position and these constants.
        return new VillageInfo(endpoint, "", LEGACY_EDGE_SPACING, LEGACY_EDGE_STRUCTURE_SET).villageId;
    }

    /**
     * Ensures a discovered node exists for {@code id}, centered on the edge position if it has to be
     * created. Returns 1 when a node was created or gained a center, 0 when a discovered one existed.
     */
    private static int ensureEndpointNode(NetworkGraphSavedData graph, UUID id, BlockPos edgePos,
                                          Map<Long, UUID> centersByXZ) {
        VillageNode existing = graph.getVillage(id);
        if (existing != null && existing.isDiscovered()) {
            return 0;
        }
        // This also covers an attempt-only node, which gains a center here and is counted as 1.
        graph.importDiscovered(id, edgePos, "");
        // Registering the new center lets later edges at the same X/Z adopt this node instead of
        // minting again. An existing owner of that X/Z is kept.
        centersByXZ.putIfAbsent(packXZ(edgePos), id);
        return 1;
    }

    /** Packs X into the high and Z into the low 32 bits: the join key between edges and centers. */
    private static long packXZ(BlockPos pos) {
        // Masking Z stops its sign extension from overwriting X. Example: X=1, Z=-1 gives
        // 0x00000001FFFFFFFF; without the mask it would be 0xFFFFFFFEFFFFFFFF.
        return ((long) pos.getX() << 32) ^ (pos.getZ() & 0xFFFFFFFFL);
    }
}
