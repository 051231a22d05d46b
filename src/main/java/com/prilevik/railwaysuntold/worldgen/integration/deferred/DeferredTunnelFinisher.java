/*
 * Finishes tunnel slices now when their span across the track is loaded, and otherwise queues them
 * for retry on server ticks. queueSegment either calls TunnelFinisher directly or adds a slice to
 * a shared deque. processPending runs at the end of every server tick but works only when the
 * inherited timer grants a pass; it then polls a bounded batch, finishing loaded slices and
 * requeuing the rest. Server stop empties the deque and resets the timer. Every access to the
 * deque is synchronized on it.
 */
package com.prilevik.railwaysuntold.worldgen.integration.deferred;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.chunk.ChunkVerificationUtil;
import com.prilevik.railwaysuntold.worldgen.terrain.clearing.TunnelFinisher;

import java.util.ArrayDeque;
import java.util.Deque;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Tunnel slices whose walls reach into chunks that are not loaded: finished by
 * {@link TunnelFinisher} once every chunk of the slice is loaded, dropped after
 * {@link #MAX_ATTEMPTS} passes.
 */
public final class DeferredTunnelFinisher extends DeferredProcessingManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final int PROCESS_INTERVAL_TICKS = 10;
    /**
     * Caps work per pass: with a 10-tick interval, at most 16 slices are examined every 10 ticks.
     */
    private static final int MAX_SLICES_PER_PASS = 16;
    /** Passes before a slice is abandoned (5 minutes). */
    private static final int MAX_ATTEMPTS = 600;

    private static final DeferredTunnelFinisher INSTANCE = new DeferredTunnelFinisher();
    private static final Deque<Slice> QUEUE = new ArrayDeque<>();

    private static final class Slice {
        final ServerLevel level;
        final BlockPos trackPos;
        final Vec3 normal;
        final int segmentIndex;
        final RailwaysUntoldConfig config;
        /**
         * Counts passes that found the slice's chunks still unloaded.
         */
        int attempts;

        Slice(ServerLevel level, BlockPos trackPos, Vec3 normal, int segmentIndex, RailwaysUntoldConfig config) {
            this.level = level;
            this.trackPos = trackPos;
            this.normal = normal;
            this.segmentIndex = segmentIndex;
            this.config = config;
        }
    }

    private DeferredTunnelFinisher() {}

    @Override
    protected int getProcessIntervalTicks() {
        return PROCESS_INTERVAL_TICKS;
    }

    public static void registerFabric() {
        ServerTickEvents.END_SERVER_TICK.register(DeferredTunnelFinisher::processPending);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> clear());
    }

    /**
     * Finishes the tunnel slice at {@code trackPos} now when its chunks are loaded, else queues it
     * (arguments as {@link TunnelFinisher#decorateSegment}).
     */
    public static void queueSegment(ServerLevel level, BlockPos trackPos, Vec3 normal, int segmentIndex,
                                    RailwaysUntoldConfig config) {
        // A slice that is already loaded never enters the queue; it is finished on the caller's
        // thread.
        if (sliceLoaded(level, trackPos, normal)) {
            TunnelFinisher.decorateSegment(level, trackPos, normal, segmentIndex, config);
            return;
        }
        synchronized (QUEUE) {
            // The position is made immutable because it sits in the queue across ticks.
            QUEUE.add(new Slice(level, trackPos.immutable(), normal, segmentIndex, config));
        }
    }

    private static boolean sliceLoaded(ServerLevel level, BlockPos trackPos, Vec3 normal) {
        // Reaches one block past the configured horizontal expansion, and never less than one.
        // Example: expansion 3 and normal (0.707, 0, 0.707) give reach 4, so dx = dz = round(2.83)
        // = 3.
        int reach = Math.max(0, RailwaysUntoldConfig.getHorizontalExpansion()) + 1;
        int dx = (int) Math.round(normal.x * reach);
        int dz = (int) Math.round(normal.z * reach);
        // The box runs from one side of the track to the other along the normal, at track height
        // only; in the example it spans trackPos+(3,0,3) to trackPos-(3,0,3).
        return ChunkVerificationUtil.areBoundingBoxChunksLoaded(level, trackPos.offset(dx, 0, dz), trackPos.offset(-dx, 0, -dz));
    }

    static void processPending(MinecraftServer server) {
        // The overworld's game time drives the timer for slices of every dimension.
        if (server.overworld() == null || !INSTANCE.claimProcessTick(server.overworld().getGameTime())) return;
        int pending; // a slice queued again in this pass waits for the next one
        synchronized (QUEUE) {
            pending = Math.min(QUEUE.size(), MAX_SLICES_PER_PASS);
        }
        for (int i = 0; i < pending; i++) {
            Slice slice;
            synchronized (QUEUE) {
                slice = QUEUE.poll();
            }
            // poll gives null once the queue runs dry, which ends the pass early.
            if (slice == null) return;
            ServerLevel current = server.getLevel(slice.level.dimension());
            // A slice whose dimension is gone, or whose level belongs to an earlier server
            // session, is discarded without being requeued.
            if (current == null || INSTANCE.isStaleLevel(slice.level, current)) continue;
            if (sliceLoaded(slice.level, slice.trackPos, slice.normal)) {
                TunnelFinisher.decorateSegment(slice.level, slice.trackPos, slice.normal, slice.segmentIndex, slice.config);
            } else if (++slice.attempts < MAX_ATTEMPTS) {
                synchronized (QUEUE) {
                    QUEUE.add(slice);
                }
            } else {
                LOGGER.warn("[TUNNEL] Dropping tunnel finish at {}: chunks never loaded", slice.trackPos);
            }
        }
    }

    private static void clear() {
        synchronized (QUEUE) {
            QUEUE.clear();
        }
        // The reset lets the first tick of the next session run a pass at once.
        INSTANCE.resetProcessTick();
    }
}
