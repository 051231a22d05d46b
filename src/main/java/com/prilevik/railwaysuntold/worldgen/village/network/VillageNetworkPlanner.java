package com.prilevik.railwaysuntold.worldgen.village.network;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.util.spatial.DirectionUtil;
import com.prilevik.railwaysuntold.worldgen.network.NetworkGraphSavedData;
import com.prilevik.railwaysuntold.worldgen.network.RailLink;
import com.prilevik.railwaysuntold.worldgen.network.VillageNode;
import com.prilevik.railwaysuntold.worldgen.village.AttemptedVillageTracker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * Plans the village network: every discovered village (except ones that turned out not to exist)
 * is linked to its {@link #NEIGHBOURS} nearest villages within {@link #MAX_LINK_LENGTH} blocks.
 * The plan is written to the network graph; links already being built or built keep their state.
 * It is recomputed when the set of discovered villages changed.
 */
public final class VillageNetworkPlanner {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final int NEIGHBOURS = 2;
    private static final int MAX_LINK_LENGTH = 1536;

    /** Per level, the village set the current plan was computed for. */
    private static final Map<ServerLevel, Set<UUID>> PLANNED_FOR = new WeakHashMap<>();

    private VillageNetworkPlanner() {}

    /** Recomputes the plan if villages were discovered or dropped since the last plan. */
    public static synchronized void computeIfStale(ServerLevel level) {
        NetworkGraphSavedData graph = NetworkGraphSavedData.get(level);
        Map<UUID, BlockPos> centers = new LinkedHashMap<>();
        for (VillageNode node : graph.villageNodes()) {
            if (node.center().isPresent()
                    && node.attemptReason().orElse(null) != AttemptedVillageTracker.AttemptReason.DOES_NOT_EXIST) {
                centers.put(node.id(), node.center().get());
            }
        }
        Set<UUID> ids = new TreeSet<>(centers.keySet());
        if (ids.equals(PLANNED_FOR.get(level))) {
            return;
        }

        Map<RailLink, RailLink> existing = new HashMap<>();
        for (RailLink link : graph.links()) {
            existing.put(link, link);
        }
        Map<RailLink, RailLink> planned = new LinkedHashMap<>();
        for (Map.Entry<UUID, BlockPos> from : centers.entrySet()) {
            List<Map.Entry<UUID, BlockPos>> others = new ArrayList<>();
            for (Map.Entry<UUID, BlockPos> to : centers.entrySet()) {
                if (!to.getKey().equals(from.getKey())
                        && DirectionUtil.horizontalDistance(from.getValue(), to.getValue()) <= MAX_LINK_LENGTH) {
                    others.add(to);
                }
            }
            others.sort(Comparator.comparingDouble(e -> DirectionUtil.horizontalDistance(from.getValue(), e.getValue())));
            for (int i = 0; i < Math.min(NEIGHBOURS, others.size()); i++) {
                RailLink link = new RailLink(from.getKey(), others.get(i).getKey());
                planned.putIfAbsent(link, existing.getOrDefault(link, link));
            }
        }
        // Links under construction or built stay, even when no longer nearest.
        for (RailLink link : existing.values()) {
            if (link.status() != RailLink.LinkStatus.PLANNED) {
                planned.putIfAbsent(link, link);
            }
        }
        graph.setPlannedLinks(new ArrayList<>(planned.values()));
        PLANNED_FOR.put(level, ids);
        LOGGER.debug("[NETWORK-PLAN] Planned {} links between {} villages", planned.size(), ids.size());
    }

    /** Links with an endpoint within {@code radiusBlocks} of {@code origin}, nearest first. */
    public static List<RailLink> getLinksFrom(ServerLevel level, BlockPos origin, int radiusBlocks) {
        computeIfStale(level);
        NetworkGraphSavedData graph = NetworkGraphSavedData.get(level);
        Map<RailLink, Double> nearest = new HashMap<>();
        for (RailLink link : graph.links()) {
            double best = Double.MAX_VALUE;
            for (UUID id : List.of(link.a(), link.b())) {
                VillageNode node = graph.getVillage(id);
                if (node != null && node.center().isPresent()) {
                    best = Math.min(best, DirectionUtil.horizontalDistance(origin, node.center().get()));
                }
            }
            if (best <= radiusBlocks) {
                nearest.put(link, best);
            }
        }
        List<RailLink> result = new ArrayList<>(nearest.keySet());
        result.sort(Comparator.comparingDouble(nearest::get));
        return result;
    }
}
