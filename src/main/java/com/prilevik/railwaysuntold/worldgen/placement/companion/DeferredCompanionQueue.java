package com.prilevik.railwaysuntold.worldgen.placement.companion;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.chunk.ChunkCoordinateUtil;
import com.prilevik.railwaysuntold.util.placement.SCurve45Geometry;
import com.prilevik.railwaysuntold.worldgen.placement.handler.PlacementContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;

/**
 * Live queue of double-track companion segments, worked off the primary track's hot path.
 *
 * <p>A queued segment becomes due {@link #DELAY_TICKS} after it was queued (so the primary
 * segment it follows is finished first) and runs once every chunk it covers is loaded. A failed
 * segment is retried with a growing delay and dropped after {@link #MAX_FAILURES} failures.
 * The queue is mirrored into {@link CompanionQueueSavedData} on every change and reloaded when
 * the server starts.
 */
public final class DeferredCompanionQueue {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Ticks between queueing a segment and its first attempt. */
    public static final int DELAY_TICKS = 20;
    /** Extra ticks per earlier failure before the next attempt. */
    public static final int RETRY_BACKOFF_TICKS = 40;
    /** Failures after which a segment is dropped. */
    public static final int MAX_FAILURES = 5;
    /** Segments attempted per level per tick. */
    public static final int MAX_PER_TICK = 4;

    private static final Map<ServerLevel, List<Entry>> QUEUES = new LinkedHashMap<>();

    private DeferredCompanionQueue() {
    }

    private static final class Entry {
        CompanionSegmentSpec.Pending pending;
        long dueTick;

        Entry(CompanionSegmentSpec.Pending pending, long dueTick) {
            this.pending = pending;
            this.dueTick = dueTick;
        }
    }

    /** Hooks the queue into the Fabric server lifecycle and tick. */
    public static void registerFabric() {
        ServerLifecycleEvents.SERVER_STARTED.register(DeferredCompanionQueue::onServerStarted);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clear());
        ServerTickEvents.END_SERVER_TICK.register(DeferredCompanionQueue::tick);
    }

    /** Reloads the persisted queue of every level. */
    public static void onServerStarted(MinecraftServer server) {
        clear();
        for (ServerLevel level : server.getAllLevels()) {
            List<CompanionSegmentSpec.Pending> saved = CompanionQueueSavedData.get(level).getPending();
            if (saved.isEmpty()) continue;
            synchronized (QUEUES) {
                List<Entry> queue = QUEUES.computeIfAbsent(level, l -> new ArrayList<>());
                for (CompanionSegmentSpec.Pending pending : saved) {
                    queue.add(new Entry(pending, 0));
                }
            }
            LOGGER.info("[COMPANION] Restored {} queued companion segments", saved.size());
        }
    }

    /** Forgets all live queues (the saved data keeps them). */
    public static void clear() {
        synchronized (QUEUES) {
            QUEUES.clear();
        }
    }

    /** Queues a companion segment; it becomes due {@link #DELAY_TICKS} from now. */
    public static void enqueue(ServerLevel level, CompanionSegmentSpec.Pending pending) {
        synchronized (QUEUES) {
            QUEUES.computeIfAbsent(level, l -> new ArrayList<>())
                    .add(new Entry(pending, level.getGameTime() + DELAY_TICKS));
        }
        persist(level);
    }

    /** Runs the due segments of every level. */
    public static void tick(MinecraftServer server) {
        List<ServerLevel> levels;
        synchronized (QUEUES) {
            levels = new ArrayList<>(QUEUES.keySet());
        }
        for (ServerLevel level : levels) {
            tickLevel(level);
        }
    }

    private static void tickLevel(ServerLevel level) {
        long now = level.getGameTime();
        List<Entry> due = new ArrayList<>();
        synchronized (QUEUES) {
            List<Entry> queue = QUEUES.get(level);
            if (queue == null) return;
            for (Iterator<Entry> it = queue.iterator(); it.hasNext() && due.size() < MAX_PER_TICK; ) {
                Entry entry = it.next();
                if (entry.dueTick <= now && chunksLoaded(level, entry.pending.spec())) {
                    it.remove();
                    due.add(entry);
                }
            }
        }
        if (due.isEmpty()) return;

        RailwaysUntoldConfig config = RailwaysUntoldConfig.getDefault();
        PlacementContext ctx = PlacementContext.detached(level, config);
        List<Entry> retry = new ArrayList<>();
        for (Entry entry : due) {
            CompanionSegmentSpec.Pending pending = entry.pending;
            boolean ok;
            try {
                ok = CompanionSegmentExecutor.execute(level, pending.spec(), pending.headId(), config, ctx);
            } catch (RuntimeException e) {
                LOGGER.warn("[COMPANION] {} at {} threw: {}", pending.spec().label(), pending.spec().boundsMin(), e.toString());
                ok = false;
            }
            if (ok) {
                LOGGER.debug("[COMPANION] Placed {} {} -> {}", pending.spec().label(),
                        pending.spec().boundsMin(), pending.spec().boundsMax());
                continue;
            }
            CompanionSegmentSpec.Pending failed = pending.withIncrementedFailures();
            if (failed.failures() >= MAX_FAILURES) {
                LOGGER.warn("[COMPANION] Dropping {} at {} after {} failures", failed.spec().label(),
                        failed.spec().boundsMin(), failed.failures());
            } else {
                retry.add(new Entry(failed, now + (long) RETRY_BACKOFF_TICKS * failed.failures()));
            }
        }
        synchronized (QUEUES) {
            QUEUES.computeIfAbsent(level, l -> new ArrayList<>()).addAll(retry);
        }
        persist(level);
    }

    /** Queued segments of {@code level} whose bounds touch any of {@code chunks}. */
    public static List<CompanionSegmentSpec.Pending> pendingIn(ServerLevel level, Set<ChunkPos> chunks) {
        List<CompanionSegmentSpec.Pending> result = new ArrayList<>();
        synchronized (QUEUES) {
            List<Entry> queue = QUEUES.get(level);
            if (queue == null) return result;
            for (Entry entry : queue) {
                CompanionSegmentSpec spec = entry.pending.spec();
                int minX = spec.boundsMin().getX() >> 4;
                int maxX = spec.boundsMax().getX() >> 4;
                int minZ = spec.boundsMin().getZ() >> 4;
                int maxZ = spec.boundsMax().getZ() >> 4;
                for (ChunkPos chunk : chunks) {
                    if (chunk.x >= minX && chunk.x <= maxX && chunk.z >= minZ && chunk.z <= maxZ) {
                        result.add(entry.pending);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /** Start and end of a segment's chord. */
    public static BlockPos[] chordOf(CompanionSegmentSpec spec) {
        if (spec instanceof CompanionSegmentSpec.Straight straight) {
            return new BlockPos[] {straight.start(), straight.end()};
        }
        if (spec instanceof CompanionSegmentSpec.Bezier bezier) {
            return new BlockPos[] {bezier.start(), bezier.end()};
        }
        CompanionSegmentSpec.SCurve scurve = (CompanionSegmentSpec.SCurve) spec;
        return new BlockPos[] {scurve.start(), SCurve45Geometry.calculateEndpoint(scurve.start(), scurve.direction(),
                scurve.shiftLeft(), scurve.radius(), scurve.diagonalLength(), scurve.elevationChange())};
    }

    private static boolean chunksLoaded(ServerLevel level, CompanionSegmentSpec spec) {
        return chunksOf(spec).stream().allMatch(c -> ChunkCoordinateUtil.getLoadedChunk(level, c.x, c.z) != null);
    }

    private static List<ChunkPos> chunksOf(CompanionSegmentSpec spec) {
        List<ChunkPos> chunks = new ArrayList<>();
        for (int cx = spec.boundsMin().getX() >> 4; cx <= spec.boundsMax().getX() >> 4; cx++) {
            for (int cz = spec.boundsMin().getZ() >> 4; cz <= spec.boundsMax().getZ() >> 4; cz++) {
                chunks.add(new ChunkPos(cx, cz));
            }
        }
        return chunks;
    }

    /** The chunks the queued segments of {@code level} cover (an autoload session keeps them loaded). */
    public static Set<ChunkPos> coveredChunks(ServerLevel level) {
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        synchronized (QUEUES) {
            for (Entry entry : QUEUES.getOrDefault(level, List.of())) chunks.addAll(chunksOf(entry.pending.spec()));
        }
        return chunks;
    }

    private static void persist(ServerLevel level) {
        List<CompanionSegmentSpec.Pending> snapshot = new ArrayList<>();
        synchronized (QUEUES) {
            List<Entry> queue = QUEUES.get(level);
            if (queue != null) {
                for (Entry entry : queue) snapshot.add(entry.pending);
            }
        }
        CompanionQueueSavedData.get(level).replaceAll(snapshot);
    }
}
