/*
 * Runs periodic upkeep of Create's track graphs at the end of every server tick once registered.
 * Every 20 overworld ticks a rotating cursor walks the graphs' nodes and removes pass-through
 * nodes on straight, turn-free runs, joining their two neighbours with one edge, within per-pass
 * budgets. Every 600 ticks it removes empty graphs. Once no world edit has been noted for
 * ISLAND_QUIET_TICKS, it also looks for graph pairs whose bounding boxes overlap and queues a
 * native repair at a track block next to the smaller graph. The state it shares across ticks is
 * all static: the graph cursor and node snapshot, a memo of queued pairs, per-dimension resume
 * indexes and cumulative counters.
 */
package com.prilevik.railwaysuntold.worldgen.integration.deferred;

import com.mojang.logging.LogUtils;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.graph.EdgeData;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphBounds;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.track.TrackMaterial;
import com.prilevik.railwaysuntold.util.block.ChunkSafeBlockAccess;
import com.prilevik.railwaysuntold.util.core.SystemStateManager;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.CreateTrackUtil;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.GraphSurgeryPolicy;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.GraphTrainGuard;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.StraightRunPitch;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.TrackEdgeSplitter;
import com.prilevik.railwaysuntold.worldgen.placement.SoakDiagnostics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

import org.slf4j.Logger;

/**
 * Static-only holder; the private constructor prevents instances, and every pass runs from the
 * tick callback registered below.
 */
public class GraphMaintenanceManager {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Gates the coalesce pass; when false, the interval timestamp still advances.
     */
    public static final boolean COALESCE_ENABLED = true;
    public static final boolean ISLAND_SWEEP_ENABLED = true;
    public static final boolean EMPTY_GRAPH_GC_ENABLED = true;
    /**
     * Coalescing runs at most every 20 ticks, looks at no more than 48 snapshot nodes per pass and
     * stops after 8 successful removals.
     */
    private static final int COALESCE_INTERVAL_TICKS = 20;
    private static final int COALESCE_NODE_BUDGET = 48;
    private static final int COALESCE_REMOVAL_BUDGET = 8;
    /**
     * The sweep runs every 600 ticks, and each dimension checks at most 256 graph pairs per sweep
     * before saving its place.
     */
    private static final int SWEEP_INTERVAL_TICKS = 600;
    private static final int MAX_PAIRS_PER_SWEEP = 256;
    /**
     * Only the first 24 node locations of the smaller graph are probed for an adjacent track
     * block.
     */
    private static final int ISLAND_NODE_PROBE_LIMIT = 24;
    private static final long ISLAND_QUIET_TICKS = 1200L;

    // Overworld game time of the last committed world edit. The island sweep
    // does not run while the world has been written in the last
    // ISLAND_QUIET_TICKS.
    private static volatile long lastGraphWriteTick = 0L;

    /** Stamp the overworld game time of a just-committed world edit. */
    public static void noteGraphWrite(long gameTime) {
        // The stamp only moves forward, so reporting an older time never shortens the quiet
        // period.
        if (gameTime > lastGraphWriteTick) lastGraphWriteTick = gameTime;
    }

    /**
     * Graph ids still to visit in the current coalesce round; it is refilled from all graph ids
     * when empty.
     */
    private static final Deque<UUID> graphCursor = new ArrayDeque<>();
    /**
     * Graph being coalesced, a copy of its node locations taken when the cursor reached it, and
     * the next index into that copy.
     */
    private static UUID cursorGraphId;
    private static List<TrackNodeLocation> cursorNodes;
    private static int cursorIndex;

    /**
     * Memo of pairs already queued for repair: the key is both ids in string order joined by '|',
     * and the value is the node-count signature at that time, so a pair is probed again once
     * either count changes.
     */
    private static final Map<String, String> attemptedPairs = new HashMap<>();
    // Per dimension, the pair index where the next island sweep goes on.
    private static final Map<ResourceKey<Level>, Integer> pairCursor = new HashMap<>();

    /**
     * Both timestamps start at 0, so each pass first runs on the first tick at or past its
     * interval.
     */
    private static long lastCoalesceTick = 0;
    private static long lastSweepTick = 0;

    /**
     * Cumulative totals reported by counters(); reset does not clear them.
     */
    private static final AtomicLong coalescedNodes = new AtomicLong();
    private static final AtomicLong graphsCollected = new AtomicLong();
    private static final AtomicLong islandsReported = new AtomicLong();

    private GraphMaintenanceManager() {
    }

    public static void registerFabric() {
        ServerTickEvents.END_SERVER_TICK.register(GraphMaintenanceManager::onServerTickImpl);
    }

    static void onServerTickImpl(MinecraftServer server) {
        // Ticks are skipped during shutdown and before Create's railway manager and its graph map
        // exist.
        if (SystemStateManager.isShuttingDown()) return;
        if (server == null || Create.RAILWAYS == null || Create.RAILWAYS.trackNetworks == null) return;

        ServerLevel reference = server.overworld();
        if (reference == null) return;

        // Both intervals are measured in overworld game time, whatever dimension the graphs lie
        // in.
        long tick = reference.getGameTime();

        if (tick - lastCoalesceTick >= COALESCE_INTERVAL_TICKS) {
            // The timestamp is set before the pass runs, so a pass that throws waits a full
            // interval before it runs again.
            lastCoalesceTick = tick;
            if (COALESCE_ENABLED) {
                // Failures are logged, not propagated, so a failing coalesce still lets the sweep
                // check below run in the same tick.
                try {
                    coalescePass(server);
                } catch (RuntimeException e) {
                    LOGGER.warn("[GraphMaintenance] Coalesce pass failed: {}", e.getMessage(), e);
                }
            }
        }

        if (tick - lastSweepTick >= SWEEP_INTERVAL_TICKS) {
            lastSweepTick = tick;
            try {
                sweep(server, tick);
            } catch (RuntimeException e) {
                LOGGER.warn("[GraphMaintenance] Graph sweep failed: {}", e.getMessage(), e);
            }
            // With soak diagnostics on, totals of graphs and nodes plus both counter sets are
            // logged once per sweep interval, even when the sweep failed.
            if (SoakDiagnostics.isEnabled()) {
                int graphs = 0;
                long nodes = 0;
                for (TrackGraph g : Create.RAILWAYS.trackNetworks.values()) {
                    if (g == null) continue;
                    graphs++;
                    nodes += g.getNodes().size();
                }
                LOGGER.info("[SOAK-GRAPH] graphs={} nodes={} | {} | {}",
                        graphs, nodes, GraphRepairQueue.counters(), counters());
            }
        }
    }

    /**
     * Clears the cursor, memo, resume and timing state; the cumulative counters are kept.
     */
    public static void reset() {
        graphCursor.clear();
        cursorGraphId = null;
        cursorNodes = null;
        cursorIndex = 0;
        attemptedPairs.clear();
        pairCursor.clear();
        lastCoalesceTick = 0; lastSweepTick = 0;
        lastGraphWriteTick = 0;
    }

    public static String counters() {
        return "coalesced=" + coalescedNodes.get()
                + " emptyGraphsRemoved=" + graphsCollected.get()
                + " islandsReported=" + islandsReported.get();
    }

    // Coalescing.

    private static void coalescePass(MinecraftServer server) {
        // The budgets are per pass, but the cursor keeps its place between passes, so a large
        // graph is worked through over several passes.
        int nodeBudget = COALESCE_NODE_BUDGET;
        int removalBudget = COALESCE_REMOVAL_BUDGET;

        int guard = 0;
        // guard caps the loop at 32 rounds, because advancing past empty or vanished graphs spends
        // no node budget and could otherwise loop through many graphs.
        while (nodeBudget > 0 && removalBudget > 0 && guard++ < 32) {
            if (cursorNodes == null || cursorIndex >= cursorNodes.size()) {
                // Returns only when no graphs exist at all; otherwise it loops to use the new
                // snapshot or to advance again.
                if (!advanceCursor()) return;
                continue;
            }

            TrackGraph graph = Create.RAILWAYS.trackNetworks.get(cursorGraphId);
            // The graph was removed after its snapshot was taken; dropping the node list makes the
            // next round advance.
            if (graph == null) {
                cursorNodes = null;
                continue;
            }

            while (nodeBudget > 0 && removalBudget > 0 && cursorIndex < cursorNodes.size()) {
                // The index advances before the attempt, so a node that throws is not retried on
                // the next pass.
                TrackNodeLocation loc = cursorNodes.get(cursorIndex++);
                nodeBudget--;
                // Every visited node costs node budget, but only a successful splice costs removal
                // budget.
                if (tryCoalesce(server, graph, loc)) removalBudget--;
            }
        }
    }

    /** Move the cursor to the next graph in the rotating ring. Returns false only
     * when no graphs exist at all. */
    private static boolean advanceCursor() {
        // An empty ring starts a new round, filled with a copy of every current graph id.
        if (graphCursor.isEmpty()) {
            graphCursor.addAll(new ArrayList<>(Create.RAILWAYS.trackNetworks.keySet()));
            if (graphCursor.isEmpty()) return false;
        }
        UUID id = graphCursor.poll();
        TrackGraph graph = Create.RAILWAYS.trackNetworks.get(id);
        // The id vanished after the ring was filled; a null node list makes the caller advance
        // again.
        if (graph == null) {
            cursorNodes = null;
            return true;
        }
        cursorGraphId = id;
        // The nodes are copied so that removals during coalescing do not disturb iteration;
        // entries may go stale, which tryCoalesce checks first.
        cursorNodes = new ArrayList<>(graph.getNodes());
        cursorIndex = 0;
        return true;
    }

    /**
     * Removes the node at loc and joins its two neighbours with a single edge, but only when the
     * policy verdict is OK and both endpoints still resolve to the same nodes; returns true only
     * when the splice is made.
     */
    private static boolean tryCoalesce(MinecraftServer server, TrackGraph graph, TrackNodeLocation loc) {
        TrackNode node = graph.locateNode(loc);
        if (node == null) return false; // stale snapshot entry: already removed

        ResourceKey<Level> dimKey = loc.getDimension();
        if (dimKey == null) return false;
        ServerLevel level = server.getLevel(dimKey);
        if (level == null) return false;

        Map<TrackNode, TrackEdge> connections = graph.getConnectionsFrom(node);
        if (connections.size() != 2) return false; // not a pass-through

        Iterator<Map.Entry<TrackNode, TrackEdge>> it = connections.entrySet().iterator();
        // With exactly two connections, the two next() calls yield the neighbours a and b.
        Map.Entry<TrackNode, TrackEdge> ea = it.next();
        Map.Entry<TrackNode, TrackEdge> eb = it.next();
        TrackNode a = ea.getKey(), b = eb.getKey();
        TrackEdge edgeA = ea.getValue(), edgeB = eb.getValue();
        // These are the reverse edges from each neighbour back to the node; if either is missing,
        // the node is not coalescable.
        TrackEdge edgeBack = graph.getConnectionsFrom(a).get(node);
        TrackEdge edgeBack2 = graph.getConnectionsFrom(b).get(node);

        // The verdict comes from GraphSurgeryPolicy: geometric conditions and
        // protections (payload, native pitch, trains) go in.
        boolean structurallyCoalescable = edgeBack != null && edgeBack2 != null
                && edgeA.getTurn() == null && edgeB.getTurn() == null
                && edgeBack.getTurn() == null && edgeBack2.getTurn() == null
                && edgeA.getTrackMaterial() == edgeB.getTrackMaterial()
                && isPassThrough(a.getLocation(), loc, b.getLocation());
        // Signal points or any intersection on either direction of either edge protect the node.
        boolean hasPayload = structurallyCoalescable
                && (carries(edgeA) || carries(edgeB) || carries(edgeBack) || carries(edgeBack2));
        // Nodes on the native pitch are never coalesced.
        Vec3 locPos = loc.getLocation();
        boolean onNativePitch = structurallyCoalescable
                && StraightRunPitch.isNativeNodePosition(locPos.x, locPos.z);
        // The train guards are only evaluated when the cheaper checks still
        // allow a coalesce.
        boolean anyTrainOnRun = false;
        boolean anyQueuedOnRun = false;
        boolean trainNearEndpoints = false;
        if (structurallyCoalescable && !hasPayload && !onNativePitch) {
            anyTrainOnRun = GraphTrainGuard.anyTrainTravellingOn(graph, node, a, b);
            anyQueuedOnRun = GraphTrainGuard.anyTrainPathUses(graph, node, a)
                    || GraphTrainGuard.anyTrainPathUses(graph, node, b);
            trainNearEndpoints = GraphTrainGuard.anyTrainWithin(dimKey,
                    a.getLocation().getLocation(), b.getLocation().getLocation(), GraphTrainGuard.TRAIN_CLEARANCE);
        }
        GraphSurgeryPolicy.CoalesceVerdict verdict =
                GraphSurgeryPolicy.decideCoalesce(
                        structurallyCoalescable, hasPayload, onNativePitch,
                        anyTrainOnRun, anyQueuedOnRun, trainNearEndpoints);
        // Any verdict other than OK leaves the graph untouched.
        if (verdict != GraphSurgeryPolicy.CoalesceVerdict.OK) return false;

        TrackMaterial material = edgeA.getTrackMaterial();
        Vec3 pa = a.getLocation().getLocation();
        Vec3 pb = b.getLocation().getLocation();
        Vec3 dir = pb.subtract(pa);
        // Endpoints closer than about 0.001 give no usable direction to normalize.
        if (dir.lengthSqr() < 1.0E-6) return false;
        dir = dir.normalize();

        // Rebuilds the endpoint locations facing each other along the run, a looking toward b and
        // b toward a, for connectNodes.
        TrackNodeLocation.DiscoveredLocation locA =
                TrackEdgeSplitter.discoveredAt(level, a, dir, material);
        TrackNodeLocation.DiscoveredLocation locB =
                TrackEdgeSplitter.discoveredAt(level, b, dir.scale(-1), material);

        // Only splice when both endpoints still resolve to the same nodes.
        if (graph.locateNode(locA) != a || graph.locateNode(locB) != b)
            return false;

        // The sync is told of the removal before the node leaves the graph; only then is the graph
        // marked dirty and the a–b edge connected.
        Create.RAILWAYS.sync.nodeRemoved(graph, node);
        graph.removeNode(level, loc);
        graph.markDirty();
        graph.connectNodes(level, locA, locB, null);
        // Logs at each multiple of 1000 total coalesced nodes, for example at 1000 and 2000.
        long total = coalescedNodes.incrementAndGet();
        if (total % 1000 == 0)
            LOGGER.debug("[GraphMaintenance] Coalesced {} redundant straight-run nodes so far", total);
        return true;
    }

    /**
     * An edge counts as carrying payload when its edge data has points or any intersection.
     */
    private static boolean carries(TrackEdge edge) {
        EdgeData ed = edge.getEdgeData();
        return ed.hasPoints() || !ed.getIntersections().isEmpty();
    }

    /** All-integer collinearity: nodes are at yOffsetPixels==0, so all
     * differences are integers and the cross product is exact. */
    static boolean isPassThrough(TrackNodeLocation a, TrackNodeLocation m, TrackNodeLocation b) {
        // All three locations must share a non-null dimension and have a zero vertical pixel
        // offset.
        ResourceKey<Level> dim = a.getDimension();
        if (dim == null || !dim.equals(m.getDimension()) || !dim.equals(b.getDimension())) return false;
        if (a.yOffsetPixels != 0 || m.yOffsetPixels != 0 || b.yOffsetPixels != 0) return false;

        // These are the vectors from m to a and from m to b.
        long abx = a.getX() - m.getX(), aby = a.getY() - m.getY(), abz = a.getZ() - m.getZ();
        long cbx = b.getX() - m.getX(), cby = b.getY() - m.getY(), cbz = b.getZ() - m.getZ();
        if ((abx | aby | abz) == 0 || (cbx | cby | cbz) == 0) return false; // coincident

        // A zero cross product means the vectors are parallel, and a negative dot product means
        // they point opposite ways, so m lies between a and b. For example, with a at x 0, m at x
        // 4 and b at x 10 the vectors are -4 and 6, the dot product is -24, and the result is
        // true; with b at x 2 the dot product is 8, and the result is false.
        boolean collinear = (aby * cbz - abz * cby) == 0
                && (abz * cbx - abx * cbz) == 0
                && (abx * cby - aby * cbx) == 0;
        boolean opposite = (abx * cbx + aby * cby + abz * cbz) < 0;
        return collinear && opposite;
    }

    // Empty-graph GC and overlap-island detection.

    private static void sweep(MinecraftServer server, long tick) {
        // Empty graphs always; island probing is gated on a quiet world.
        List<TrackGraph> snapshot = new ArrayList<>(Create.RAILWAYS.trackNetworks.values());
        for (TrackGraph graph : snapshot) {
            if (graph == null || !graph.isEmpty()) continue;
            try {
                // Removes the empty graph and its group, then notifies the sync; a failure on one
                // graph is logged and the loop goes on.
                Create.RAILWAYS.removeGraphAndGroup(graph);
                Create.RAILWAYS.sync.graphRemoved(graph);
                graphsCollected.incrementAndGet();
                LOGGER.debug("[GraphMaintenance] Removed empty graph {}", graph.id);
            } catch (RuntimeException e) {
                LOGGER.warn("[GraphMaintenance] Failed to remove empty graph {}: {}", graph.id, e.getMessage());
            }
        }

        // Island probing waits for a quiet period; for example, a write at tick 5000 keeps it off
        // until tick 6200.
        if (tick - lastGraphWriteTick < ISLAND_QUIET_TICKS) return;

        // Prune memo entries that reference graphs that no longer exist.
        attemptedPairs.keySet().removeIf(key -> {
            // Keys have the form idA|idB, and an entry is dropped when either id no longer names a
            // graph.
            int bar = key.indexOf('|');
            return !Create.RAILWAYS.trackNetworks.containsKey(UUID.fromString(key.substring(0, bar)))
                    || !Create.RAILWAYS.trackNetworks.containsKey(UUID.fromString(key.substring(bar + 1)));
        });

        for (ServerLevel level : server.getAllLevels()) {
            sweepDimension(level, tick);
        }
    }

    private static void sweepDimension(ServerLevel level, long tick) {
        // Gathers the non-empty graphs that have a bounds box for this level, with the boxes kept
        // in matching order.
        List<TrackGraph> graphs = new ArrayList<>();
        List<AABB> boxes = new ArrayList<>();
        for (TrackGraph graph : new ArrayList<>(Create.RAILWAYS.trackNetworks.values())) {
            if (graph == null || graph.isEmpty()) continue;
            TrackGraphBounds bounds = graph.getBounds(level);
            if (bounds == null || bounds.box == null) continue;
            graphs.add(graph);
            boxes.add(bounds.box);
        }
        // An overlap needs at least two graphs.
        if (graphs.size() < 2) return;

        int checks = 0;
        // Pairs (i, j) with i < j are numbered in loop order, and the first start pairs are
        // skipped to resume the last sweep. The saved cursor is removed up front, so a sweep that
        // reaches the end leaves none and the next sweep starts from pair 0.
        int pair = 0, start = pairCursor.getOrDefault(level.dimension(), 0);
        pairCursor.remove(level.dimension());
        outer:
        for (int i = 0; i < graphs.size(); i++) {
            for (int j = i + 1; j < graphs.size(); j++) {
                if (pair++ < start) continue;
                // When 256 checks are used up, the current pair's index is saved; pair was already
                // incremented, hence pair - 1. For example, from start 0 the 257th pair has index
                // 256, and that index is saved.
                if (checks == MAX_PAIRS_PER_SWEEP) pairCursor.put(level.dimension(), pair - 1);
                if (checks++ >= MAX_PAIRS_PER_SWEEP) break outer;
                // Pairs whose boxes do not overlap still count against the check budget.
                if (!boxes.get(i).intersects(boxes.get(j))) continue;

                TrackGraph a = graphs.get(i), b = graphs.get(j);
                String memo = memoKey(a, b);
                String signature = pairSignature(a, b);
                // A pair already queued is skipped while both node counts are unchanged.
                if (signature.equals(attemptedPairs.get(memo))) continue;

                // The graph with fewer nodes is probed, and a is chosen on a tie.
                TrackGraph smaller = a.getNodes().size() <= b.getNodes().size() ? a : b;
                if (enqueueIslandRepair(level, smaller, a, b)) {
                    attemptedPairs.put(memo, signature);
                }
                // On failure the memo stays unset so the pair is probed again.
            }
        }
    }

    private static String memoKey(TrackGraph a, TrackGraph b) {
        String ia = a.id.toString(), ib = b.id.toString();
        // The key does not depend on order, so (a, b) and (b, a) share one memo entry.
        return ia.compareTo(ib) <= 0 ? ia + "|" + ib : ib + "|" + ia;
    }

    private static String pairSignature(TrackGraph a, TrackGraph b) {
        // Node counts follow the same id order as memoKey, for example "12:40" when the graph with
        // the lower id has 12 nodes.
        boolean ordered = a.id.toString().compareTo(b.id.toString()) <= 0;
        TrackGraph first = ordered ? a : b;
        TrackGraph second = ordered ? b : a;
        return first.getNodes().size() + ":" + second.getNodes().size();
    }

    /** Find a live track block cell adjacent to one of the smaller graph's nodes and
     * hand it to the native repair queue. */
    private static boolean enqueueIslandRepair(ServerLevel level, TrackGraph smaller, TrackGraph a, TrackGraph b) {
        int probed = 0;
        for (TrackNodeLocation loc : new ArrayList<>(smaller.getNodes())) {
            // Every visited node counts toward the limit, including nodes in other dimensions that
            // are skipped.
            if (probed++ >= ISLAND_NODE_PROBE_LIMIT) break;
            if (loc.getDimension() == null || !loc.getDimension().equals(level.dimension())) continue;

            for (BlockPos pos : loc.allAdjacent()) {
                // A null result from the non-blocking read is treated like a cell without track.
                BlockState state = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, pos);
                if (state == null || !CreateTrackUtil.isTrackBlock(state)) continue;

                // Only the first track cell found is queued before returning; if no probed node
                // has one, the method returns false and the pair stays unmemoized.
                GraphRepairQueue.enqueue(level, pos, null, "island-overlap");
                islandsReported.incrementAndGet();
                LOGGER.debug("[GraphMaintenance] Overlapping graphs {} and {} in {}; queued native repair at {}",
                        a.id, b.id, level.dimension().location(), pos.toShortString());
                return true;
            }
        }
        return false;
    }
}
