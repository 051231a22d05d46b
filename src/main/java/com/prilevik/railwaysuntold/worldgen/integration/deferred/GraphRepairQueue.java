/*
 * Holds track anchors whose Create track graph needs propagation re-run, and re-runs it only once
 * the area is loaded and free of trains. Callers enqueue an anchor and an optional second
 * endpoint, and a string key rejects duplicates. At the end of each server tick every level may
 * take a pass, but each dimension gets at most one pass per 100 game ticks. A pass moves up to
 * three entries for that level out of the queue under the lock. It then handles them outside the
 * lock: each is repaired, requeued with one more attempt, or dropped. The queue, the key set and
 * the per-dimension pass times are static and shared by all levels.
 */
package com.prilevik.railwaysuntold.worldgen.integration.deferred;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.util.block.ChunkSafeBlockAccess;
import com.prilevik.railwaysuntold.util.chunk.ChunkVerificationUtil;
import com.prilevik.railwaysuntold.util.core.SystemStateManager;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.CreateTrackUtil;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.GraphTrainGuard;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.PropagationSuppressor;
import com.prilevik.railwaysuntold.worldgen.placement.SoakDiagnostics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

import org.slf4j.Logger;

/**
 * Deferred re-propagation of track at queued anchors. Entries wait until the chunks around
 * them are loaded and no train is nearby, then the track propagator is triggered there again.
 */
public class GraphRepairQueue extends DeferredProcessingManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** 5 seconds. */
    private static final int PROCESS_INTERVAL_TICKS = 100;
    /** Bounded per-pass work. */
    private static final int MAX_ENTRIES_PER_PASS = 3;
    /**
     * Attempts before a repair entry is abandoned. At one pass per 100 ticks this
     * is ~20 minutes of waiting.
     */
    static final int MAX_ATTEMPTS = 240;
    /**
     * Cap on queued entries; an enqueue at the cap is rejected and counted as dropped.
     */
    private static final int MAX_QUEUE_SIZE = 4096;

    /**
     * Instance used only for helpers inherited from the base class: dimension matching,
     * stale-level checks and resetting its tick.
     */
    private static final GraphRepairQueue INSTANCE = new GraphRepairQueue();
    /**
     * Game time of the last pass for each dimension, read and written by claimPass.
     */
    private static final Map<ResourceKey<Level>, Long> lastPassByDimension = new HashMap<>();

    /**
     * FIFO of pending entries; its monitor also guards queuedKeys.
     */
    private static final Deque<RepairEntry> repairQueue = new ArrayDeque<>();
    /** Dedup key per queued anchor. */
    private static final Set<String> queuedKeys = new HashSet<>();

    /** Lifetime counters for console/log diagnostics during long soaks. */
    private static final AtomicLong enqueuedCount = new AtomicLong();
    private static final AtomicLong repairedCount = new AtomicLong();
    /**
     * Counts both queue-full rejections and entries that ran out of attempts.
     */
    private static final AtomicLong droppedCount = new AtomicLong();

    /**
     * Pad for the chunk-load check. Over-waiting only costs retries until the
     * attempt budget drains.
     */
    private static final int PROPAGATION_CHUNK_PAD = 48;

    /** What a queue pass should do with one entry, given the observed conditions. */
    enum RepairAction {
        REPAIR,
        REQUEUE,
        DROP
    }

    /**
     * Pure decision logic used by {@link #processEntry}.
     */
    static RepairAction decideRepair(boolean chunksLoaded, boolean noTrainsNearby, int attemptsAlreadyMade) {
        // The budget check comes first, so an entry with 240 attempts is dropped even if chunks
        // are loaded and no train is near.
        if (attemptsAlreadyMade >= MAX_ATTEMPTS) return RepairAction.DROP;
        if (chunksLoaded && noTrainsNearby) return RepairAction.REPAIR;
        return RepairAction.REQUEUE;
    }

    private GraphRepairQueue() {}

    @Override
    protected int getProcessIntervalTicks() {
        return PROCESS_INTERVAL_TICKS;
    }

    public static void registerFabric() {
        // Without this registration no passes ever run and the queue only grows.
        ServerTickEvents.END_SERVER_TICK.register(GraphRepairQueue::onServerTickImpl);
    }

    private static void onServerTickImpl(MinecraftServer server) {
        if (SystemStateManager.isShuttingDown()) return;
        for (ServerLevel level : server.getAllLevels()) {
            processPendingRepairs(level);
        }
    }

    /**
     * The attempts field is changed only by the pass that took the entry out of the queue, outside
     * the lock.
     */
    private static final class RepairEntry {
        final ServerLevel level;
        final BlockPos anchor;
        /** Optional second endpoint. */
        final BlockPos second;
        final String reason;
        final String key;
        /** Passes waited; bounded by {@link #MAX_ATTEMPTS}. */
        int attempts;

        RepairEntry(ServerLevel level, BlockPos anchor, BlockPos second, String reason, String key) {
            this.level = level;
            this.anchor = anchor;
            this.second = second;
            this.reason = reason;
            this.key = key;
        }

        /**
         * The far corner for the chunk and train checks; with no second endpoint the box shrinks
         * to the anchor itself.
         */
        BlockPos span() {
            return second != null ? second : anchor;
        }
    }

    public static void enqueue(ServerLevel level, BlockPos anchor, BlockPos second, String reason) {
        if (level == null || anchor == null) return;
        // The key is the dimension, an at sign and the packed anchor, plus a slash and the packed
        // second endpoint when present. The same anchor paired with a different second endpoint is
        // therefore a separate entry.
        String key = level.dimension().location() + "@" + anchor.asLong()
                + (second == null ? "" : "/" + second.asLong());
        synchronized (repairQueue) {
            // The key stays in the set while the entry waits or is requeued, so enqueuing the same
            // anchor again does nothing until it is repaired, dropped or discarded as stale.
            if (!queuedKeys.add(key)) return;
            if (repairQueue.size() >= MAX_QUEUE_SIZE) {
                // The key is released so a later enqueue can try again once there is room.
                queuedKeys.remove(key);
                LOGGER.warn("[RailwaysUntold/GraphRepair] Queue full ({}), dropping repair at {} ({})",
                        MAX_QUEUE_SIZE, anchor, reason);
                droppedCount.incrementAndGet();
                return;
            }
            repairQueue.add(new RepairEntry(level, anchor, second, reason, key));
        }
        long total = enqueuedCount.incrementAndGet();
        LOGGER.debug("[RailwaysUntold/GraphRepair] Queued repair at {}{} ({}); {} queued so far",
                anchor, second == null ? "" : " -> " + second, reason, total);
    }

    public static void processPendingRepairs(ServerLevel level) {
        if (!claimPass(level)) return;
        // claimPass has already recorded this pass, so a suppressed pass still uses up the
        // dimension's 100-tick slot.
        if (PropagationSuppressor.isSuppressed()) return;

        List<RepairEntry> batch = new ArrayList<>(MAX_ENTRIES_PER_PASS);
        synchronized (repairQueue) {
            int scanned = 0;
            // Scanning is limited to the size at entry, so entries rotated to the back are not
            // looked at twice in one pass.
            int limit = repairQueue.size();
            while (batch.size() < MAX_ENTRIES_PER_PASS && scanned < limit) {
                RepairEntry entry = repairQueue.poll();
                if (entry == null) break;
                scanned++;
                if (!INSTANCE.isSameDimension(entry.level, level)) {
                    // Entries for other dimensions go to the back unchanged, without using an
                    // attempt.
                    repairQueue.add(entry);
                    continue;
                }
                if (INSTANCE.isStaleLevel(entry.level, level)) {
                    // Stale entries are discarded quietly, without incrementing droppedCount.
                    queuedKeys.remove(entry.key);
                    continue;
                }
                batch.add(entry);
            }
        }

        // World reads and propagation run outside the lock, so enqueue calls made during
        // propagation do not wait on it.
        for (RepairEntry entry : batch) {
            processEntry(entry);
        }
    }

    private static void processEntry(RepairEntry entry) {
        boolean ready = ChunkVerificationUtil.areBoundingBoxChunksLoaded(entry.level, entry.anchor,
                entry.span(), PROPAGATION_CHUNK_PAD);
        boolean clearOfTrains = !GraphTrainGuard.anyTrainWithin(entry.level.dimension(), entry.anchor,
                entry.span(), GraphTrainGuard.TRAIN_CLEARANCE);

        switch (decideRepair(ready, clearOfTrains, entry.attempts)) {
            case REPAIR -> {
                // If the track is gone by now there is nothing to propagate.
                boolean any = propagateAt(entry.level, entry.anchor);
                if (entry.second != null) {
                    // Both endpoints are propagated, and any is true if either one was still
                    // track.
                    any |= propagateAt(entry.level, entry.second);
                }
                synchronized (repairQueue) {
                    // The key is released only after propagation, so if propagation enqueues this
                    // same anchor again, that request is ignored.
                    queuedKeys.remove(entry.key);
                }
                if (any) {
                    long repaired = repairedCount.incrementAndGet();
                    LOGGER.debug("[RailwaysUntold/GraphRepair] Repaired {} ({}) after {} attempts; {} total",
                            entry.anchor, entry.reason, entry.attempts, repaired);
                } else if (SoakDiagnostics.isDiagnosticLoggingEnabled()) {
                    LOGGER.info("[RailwaysUntold/GraphRepair] Nothing to propagate at {} ({}) - track gone",
                            entry.anchor, entry.reason);
                }
            }
            case REQUEUE -> {
                // The count rises before requeueing, so after 240 requeues the next pass drops the
                // entry. That is at least 240 passes of 100 ticks each.
                entry.attempts++;
                synchronized (repairQueue) {
                    repairQueue.add(entry);
                }
            }
            case DROP -> {
                synchronized (repairQueue) {
                    queuedKeys.remove(entry.key);
                }
                long dropped = droppedCount.incrementAndGet();
                LOGGER.warn("[RailwaysUntold/GraphRepair] Giving up on {} after {} attempts ({}); "
                        + "track there may remain unreachable. {} repairs dropped so far.",
                        entry.anchor, entry.attempts, entry.reason, dropped);
            }
        }
    }

    private static boolean claimPass(ServerLevel level) {
        if (SystemStateManager.isShuttingDown()) return false;
        long now = level.getGameTime();
        Long last = lastPassByDimension.get(level.dimension());
        // For example, with the last pass at 1000, a call at 1050 returns false (50 < 100) and a
        // call at 1100 runs and stores 1100.
        if (last != null && now - last < PROCESS_INTERVAL_TICKS) return false;
        lastPassByDimension.put(level.dimension(), now);
        return true;
    }

    /**
     * Re-invoke propagation at a single track anchor. Returns whether the block was
     * track (for logging only).
     */
    private static boolean propagateAt(ServerLevel level, BlockPos pos) {
        // A null state from the non-blocking read counts as not track, so the entry ends without
        // propagating.
        BlockState state = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, pos);
        if (state != null && CreateTrackUtil.isTrackBlock(state)) {
            CreateTrackUtil.triggerTrackPropagator(level, pos, state);
            return true;
        }
        return false;
    }

    public static void clearQueue() {
        synchronized (repairQueue) {
            repairQueue.clear();
            queuedKeys.clear();
            // Pass times are cleared as well, so every dimension may run a pass on the next tick;
            // the lifetime counters are kept.
            lastPassByDimension.clear();
            INSTANCE.resetProcessTick();
        }
    }

    public static int pendingRepairs() {
        synchronized (repairQueue) {
            return repairQueue.size();
        }
    }

    public static String counters() {
        // Each counter is read on its own, so the four values need not come from the same instant.
        return "enqueued=" + enqueuedCount.get()
                + " repaired=" + repairedCount.get()
                + " dropped=" + droppedCount.get()
                + " pending=" + pendingRepairs();
    }
}
