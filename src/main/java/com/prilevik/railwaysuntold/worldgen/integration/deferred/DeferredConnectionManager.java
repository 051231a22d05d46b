/*
 * Holds Create curves whose two track block entities were not ready when placed and retries them
 * on the server tick once `registerFabric` has hooked it in. Each entry is queued once per
 * dimension and ordered position pair. A pass runs when the shared base class allows one, and it
 * is skipped while a `PropagationSuppressor` batch is open. It takes at most eight entries from
 * the head of the queue and wires each one, drops it, or puts it back at the tail. Stopping the
 * server empties the queue.
 */
package com.prilevik.railwaysuntold.worldgen.integration.deferred;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.trains.track.BezierConnection;
import com.simibubi.create.content.trains.track.TrackBlockEntity;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.DirectGraphConnector;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.PropagationSuppressor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * Curves whose track block entities were not ready when they were placed: retried every second
 * until both ends are loaded track block entities, then added to both and written into the graph;
 * dropped after {@link #MAX_ATTEMPTS} passes.
 */
public final class DeferredConnectionManager extends DeferredProcessingManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final int PROCESS_INTERVAL_TICKS = 20;
    /**
     * Entries beyond this stay queued for the next pass, so with ten queued the first eight are
     * tried now and two wait about a second.
     */
    private static final int MAX_ENTRIES_PER_PASS = 8;
    /** Passes before a connection is abandoned (10 minutes). */
    static final int MAX_ATTEMPTS = 600;

    private static final DeferredConnectionManager INSTANCE = new DeferredConnectionManager();
    /**
     * `QUEUE` and `KEYS` are only touched while holding the `QUEUE` monitor. A key stays in `KEYS`
     * while its entry is queued, being processed or re-queued, and is removed only by `forget`.
     */
    private static final Deque<Entry> QUEUE = new ArrayDeque<>();
    private static final Set<String> KEYS = new HashSet<>();

    private static final class Entry {
        final ServerLevel level;
        final BlockPos start;
        final BlockPos end;
        final BezierConnection curve;
        final String key;
        /**
         * Failed passes so far; only the processing loop changes it.
         */
        int attempts;

        Entry(ServerLevel level, BlockPos start, BlockPos end, BezierConnection curve, String key) {
            this.level = level;
            this.start = start;
            this.end = end;
            this.curve = curve;
            this.key = key;
        }
    }

    private DeferredConnectionManager() {}

    @Override
    protected int getProcessIntervalTicks() {
        return PROCESS_INTERVAL_TICKS;
    }

    public static void registerFabric() {
        ServerTickEvents.END_SERVER_TICK.register(DeferredConnectionManager::processPending);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> clear());
    }

    /** Queues a Create curve between the track blocks at {@code trackStart} and {@code trackEnd}. */
    public static void queueConnection(ServerLevel level, BlockPos trackStart, BlockPos trackEnd, Object curve) {
        if (!(curve instanceof BezierConnection connection)) {
            LOGGER.warn("[RailwaysUntold/DeferredConnection] Not a Create curve: {}", curve);
            return;
        }
        // The curve is turned so that its first end is `trackStart`, because `wire` adds it to the
        // start's block entity and its secondary to the end's. A curve that matches neither end is
        // kept as given.
        if (!connection.bePositions.getFirst().equals(trackStart) && connection.bePositions.getFirst().equals(trackEnd)) {
            connection = connection.secondary();
        }
        // The key depends on direction, so start→end and end→start are separate entries.
        String key = level.dimension().location() + "@" + trackStart.asLong() + "/" + trackEnd.asLong();
        synchronized (QUEUE) {
            // A duplicate request is dropped without logging.
            if (!KEYS.add(key)) return;
            QUEUE.add(new Entry(level, trackStart.immutable(), trackEnd.immutable(), connection, key));
        }
        LOGGER.debug("[RailwaysUntold/DeferredConnection] Queued {} -> {}", trackStart, trackEnd);
    }

    static void processPending(MinecraftServer server) {
        // The pass is claimed before the suppression check. A pass skipped because of suppression
        // therefore still waits a full interval before the next try.
        if (server.overworld() == null || !INSTANCE.claimProcessTick(server.overworld().getGameTime())) return;
        if (PropagationSuppressor.isSuppressed()) return;
        List<Entry> batch = new ArrayList<>();
        synchronized (QUEUE) {
            while (batch.size() < MAX_ENTRIES_PER_PASS && !QUEUE.isEmpty()) batch.add(QUEUE.poll());
        }
        for (Entry entry : batch) {
            ServerLevel current = server.getLevel(entry.level.dimension());
            // An entry whose dimension is gone, or whose level belongs to an earlier session, is
            // dropped without any wiring attempt.
            if (current == null || INSTANCE.isStaleLevel(entry.level, current)) {
                forget(entry);
                continue;
            }
            try {
                wire(entry);
                forget(entry);
            } catch (BlockEntitiesNotReadyException e) {
                // The count rises before the test, so the 600th failed pass gives up.
                if (++entry.attempts >= MAX_ATTEMPTS) {
                    forget(entry);
                    LOGGER.warn("[RailwaysUntold/DeferredConnection] Giving up on {} -> {} after {} attempts: {}",
                        entry.start, entry.end, entry.attempts, e.getMessage());
                } else {
                    // The entry goes back at the tail with its key still held, so requests for the
                    // same pair keep being rejected.
                    synchronized (QUEUE) {
                        QUEUE.add(entry);
                    }
                }
            }
        }
    }

    /** Adds the curve to both ends (if missing) and writes it into the graph. */
    private static void wire(Entry entry) {
        ServerLevel level = entry.level;
        // Both chunks are checked before the block entities are looked up; any failure throws and
        // leaves both ends unchanged.
        if (!level.hasChunkAt(entry.start) || !level.hasChunkAt(entry.end)
                || !(level.getBlockEntity(entry.start) instanceof TrackBlockEntity startBE)
                || !(level.getBlockEntity(entry.end) instanceof TrackBlockEntity endBE)) {
            throw BlockEntitiesNotReadyException.atPosition(entry.start.toShortString() + " -> " + entry.end.toShortString());
        }
        // Ends that already hold a connection to the other end keep it, so a curve is never added
        // twice.
        if (!startBE.getConnections().containsKey(entry.end)) startBE.addConnection(entry.curve);
        if (!endBE.getConnections().containsKey(entry.start)) endBE.addConnection(entry.curve.secondary());
        // If the direct graph write fails, the pair goes to `GraphRepairQueue`; the caller still
        // forgets the entry as wired.
        if (!DirectGraphConnector.connectBezierDirect(level, entry.start, entry.end, entry.curve)) {
            GraphRepairQueue.enqueue(level, entry.start, entry.end, "deferred-connection");
        }
        LOGGER.debug("[RailwaysUntold/DeferredConnection] Wired {} -> {} after {} attempts",
            entry.start, entry.end, entry.attempts);
    }

    private static void forget(Entry entry) {
        synchronized (QUEUE) {
            KEYS.remove(entry.key);
        }
    }

    private static void clear() {
        synchronized (QUEUE) {
            QUEUE.clear();
            KEYS.clear();
        }
        // Clearing the claimed tick makes the first pass of the next server session run at once.
        INSTANCE.resetProcessTick();
    }
}
