package com.prilevik.railwaysuntold.worldgen.placement;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.placement.companion.DeferredCompanionQueue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;

/**
 * Managed autoload: for a set number of ticks the mod keeps the chunks around and ahead of each
 * head loaded itself (forced chunks), so heads keep growing without a player nearby. Outside a
 * session every head may run. During a session heads run in a window of at most
 * {@link #WINDOW_SIZE} heads (those with the least track behind them go first), their corridor
 * ({@link #CORRIDOR_AHEAD_CHUNKS} ahead, {@link #CORRIDOR_LATERAL_CHUNKS} to each side) is
 * force-loaded and chunks no head needs any more are released. Also keeps the placed-track count
 * and an average tick period for the soak diagnostics.
 */
public final class AutoLoadController {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Most heads that run at once during a session. */
    public static final int WINDOW_SIZE = 8;
    /** Chunks force-loaded ahead of a head. */
    public static final int CORRIDOR_AHEAD_CHUNKS = 4;
    /** Chunks force-loaded to each side of a head's path. */
    public static final int CORRIDOR_LATERAL_CHUNKS = 1;
    /** Forced chunks farther than this (in chunks) from every windowed head are released. */
    public static final int CHUNK_RELEASE_DISTANCE = 6;
    /** Ticks between two window/corridor updates. */
    private static final int REFRESH_TICKS = 20;
    private static final double EMA_WEIGHT = 0.05;

    private static boolean active;
    private static long endTick;
    private static final Set<UUID> window = new HashSet<>();
    private static final Map<ServerLevel, Set<ChunkPos>> forced = new HashMap<>();
    private static final AtomicLong totalTrackBlocks = new AtomicLong();
    private static volatile double tickPeriodEmaMs;
    private static long lastTickNanos;

    static {
        ResidencyPolicy.checkCorridorInvariant(CORRIDOR_AHEAD_CHUNKS, CORRIDOR_LATERAL_CHUNKS, CHUNK_RELEASE_DISTANCE);
    }

    private AutoLoadController() {
    }

    /** Starts a session lasting {@code ticks} server ticks. */
    public static synchronized void enable(MinecraftServer server, long ticks) {
        active = true;
        long now = server.getTickCount();
        endTick = ticks > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + ticks;
        LOGGER.info("[AUTOLOAD] Session started for {} ticks", ticks);
        refresh(server);
    }

    /** Ends the session and releases every forced chunk. */
    public static synchronized void disable(MinecraftServer server, String reason) {
        if (!active && forced.isEmpty()) return;
        active = false;
        window.clear();
        for (Map.Entry<ServerLevel, Set<ChunkPos>> entry : forced.entrySet()) {
            for (ChunkPos chunk : entry.getValue()) {
                entry.getKey().setChunkForced(chunk.x, chunk.z, false);
            }
        }
        forced.clear();
        LOGGER.info("[AUTOLOAD] Session ended: {} (track blocks placed: {})", reason, totalTrackBlocks.get());
    }

    public static synchronized boolean isActive() {
        return active;
    }

    /** Outside a session every head may run; during one, only heads in the window. */
    public static synchronized boolean mayHeadRun(UUID headId) {
        return !active || window.contains(headId);
    }

    /** Counts track blocks a head laid. */
    public static void recordTrackBlocks(int blocks) {
        if (blocks > 0) totalTrackBlocks.addAndGet(blocks);
    }

    public static long getTotalTrackBlocks() {
        return totalTrackBlocks.get();
    }

    /** Exponential average of the server tick period, in milliseconds. */
    public static double tickPeriodEma() {
        return tickPeriodEmaMs;
    }

    /** Server tick: tick period average; during a session the window, the corridors and the end. */
    public static synchronized void tick(MinecraftServer server) {
        long nanos = System.nanoTime();
        if (lastTickNanos != 0L) {
            double periodMs = (nanos - lastTickNanos) / 1_000_000.0;
            tickPeriodEmaMs = tickPeriodEmaMs == 0.0 ? periodMs : tickPeriodEmaMs + EMA_WEIGHT * (periodMs - tickPeriodEmaMs);
        }
        lastTickNanos = nanos;
        if (!active) return;
        if (server.getTickCount() >= endTick) {
            disable(server, "session finished");
            return;
        }
        if (server.getTickCount() % REFRESH_TICKS == 0) refresh(server);
    }

    /** Server stop: forget the session and counters. */
    public static synchronized void reset(MinecraftServer server) {
        disable(server, "server stopping");
        totalTrackBlocks.set(0L);
        tickPeriodEmaMs = 0.0;
        lastTickNanos = 0L;
    }

    private static void refresh(MinecraftServer server) {
        window.clear();
        for (ServerLevel level : server.getAllLevels()) {
            TrackExpansionOrchestrator orchestrator = TrackPlacerRegistry.get(level);
            Set<ChunkPos> wanted = new LinkedHashSet<>();
            if (orchestrator != null) {
                orchestrator.getHeadManager().getActiveHeads().stream()
                    .filter(head -> !head.isPaused())
                    .sorted((a, b) -> Integer.compare(distanceOut(a), distanceOut(b)))
                    .limit(Math.max(0, WINDOW_SIZE - window.size()))
                    .forEach(head -> {
                        window.add(head.getHeadId());
                        wanted.addAll(corridor(head));
                    });
            }
            // The companion track queued behind the heads is laid once its chunks are loaded.
            wanted.addAll(DeferredCompanionQueue.coveredChunks(level));
            Set<ChunkPos> held = forced.computeIfAbsent(level, l -> new HashSet<>());
            for (ChunkPos chunk : wanted) {
                if (held.add(chunk)) level.setChunkForced(chunk.x, chunk.z, true);
            }
            held.removeIf(chunk -> {
                boolean release = wanted.stream().noneMatch(w -> chebyshev(w, chunk) <= CHUNK_RELEASE_DISTANCE);
                if (release) level.setChunkForced(chunk.x, chunk.z, false);
                return release;
            });
        }
    }

    private static int distanceOut(TrackExpansionHead head) {
        BlockPos origin = head.getOutwardOrigin();
        BlockPos pos = head.getPosition();
        return Math.abs(pos.getX() - origin.getX()) + Math.abs(pos.getZ() - origin.getZ());
    }

    /**
     * The head's chunk, the chunks ahead of it and one each side, and the chunks it waits for. A
     * diagonal head's corridor follows its diagonal heading (its direction is only the cardinal it
     * will exit to): the chunks along the diagonal and their neighbours, as a 45-degree line of
     * blocks crosses the chunk beside the diagonal one between two diagonal chunks.
     */
    static Set<ChunkPos> corridor(TrackExpansionHead head) {
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        ChunkPos at = new ChunkPos(head.getPosition());
        if (head.isDiagonal()) {
            int dx = head.getDiagonalHeading().getStepX();
            int dz = head.getDiagonalHeading().getStepZ();
            for (int ahead = 0; ahead <= CORRIDOR_AHEAD_CHUNKS; ahead++) {
                for (int sideX = -CORRIDOR_LATERAL_CHUNKS; sideX <= CORRIDOR_LATERAL_CHUNKS; sideX++) {
                    for (int sideZ = -CORRIDOR_LATERAL_CHUNKS; sideZ <= CORRIDOR_LATERAL_CHUNKS; sideZ++) {
                        chunks.add(new ChunkPos(at.x + dx * ahead + sideX, at.z + dz * ahead + sideZ));
                    }
                }
            }
            chunks.addAll(head.context().waitingChunks());
            return chunks;
        }
        int fx = head.getDirection().getStepX();
        int fz = head.getDirection().getStepZ();
        for (int ahead = 0; ahead <= CORRIDOR_AHEAD_CHUNKS; ahead++) {
            for (int side = -CORRIDOR_LATERAL_CHUNKS; side <= CORRIDOR_LATERAL_CHUNKS; side++) {
                chunks.add(new ChunkPos(at.x + fx * ahead + fz * side, at.z + fz * ahead + fx * side));
            }
        }
        // Chunks the head waits for (a village's runway, a station zone) are loaded too.
        chunks.addAll(head.context().waitingChunks());
        return chunks;
    }

    private static int chebyshev(ChunkPos a, ChunkPos b) {
        return Math.max(Math.abs(a.x - b.x), Math.abs(a.z - b.z));
    }
}
