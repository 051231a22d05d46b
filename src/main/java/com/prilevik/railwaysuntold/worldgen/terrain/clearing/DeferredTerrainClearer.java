package com.prilevik.railwaysuntold.worldgen.terrain.clearing;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.block.LightingUpdateUtil;
import com.prilevik.railwaysuntold.worldgen.integration.create.BezierConnectionPlacer;
import com.prilevik.railwaysuntold.worldgen.integration.deferred.DeferredTunnelFinisher;
import com.prilevik.railwaysuntold.worldgen.terrain.UndergroundDetector;
import com.prilevik.railwaysuntold.worldgen.terrain.UnderwaterDetector;
import com.prilevik.railwaysuntold.worldgen.terrain.clearing.util.RemovalUtil;
import com.prilevik.railwaysuntold.worldgen.village.PlacedStationTracker;
import com.prilevik.railwaysuntold.worldgen.village.VillageTargetingSavedData;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Queue of terrain clearing along placed track, worked off at the end of server ticks: a job
 * runs once its delay has passed and the chunks at both of its ends are loaded. Straight runs
 * go through {@link StraightPathClearer}; Bezier connections are cleared slice by slice along
 * the curve's block positions.
 */
public final class DeferredTerrainClearer {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Jobs run per tick. */
    private static final int MAX_JOBS_PER_TICK = 2;
    /** Ticks a job may wait for its chunks before it is dropped. */
    private static final int MAX_WAIT_TICKS = 6000;
    /** Extra light-update margin around the cleared box. */
    private static final int LIGHT_MARGIN = 7;

    private record Job(ServerLevel level, BlockPos start, BlockPos end, Runnable work, int[] ticksLeft, int[] waited) {}

    private static final Queue<Job> QUEUE = new ConcurrentLinkedQueue<>();

    private DeferredTerrainClearer() {}

    public static void registerFabric() {
        ServerTickEvents.END_SERVER_TICK.register(DeferredTerrainClearer::processQueue);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> QUEUE.clear());
    }

    /**
     * Queues clearing of the straight run from {@code start} to {@code end} along {@code direction}.
     *
     * @param delayTicks ticks to wait before clearing
     * @param onComplete receives the result, may be null
     */
    public static void queueStraightClearing(ServerLevel level, BlockPos start, BlockPos end, Direction direction,
                                             int delayTicks,
                                             @Nullable Consumer<ClearingTypes.ClearingResult> onComplete) {
        BlockPos s = start.immutable();
        BlockPos e = end.immutable();
        enqueue(level, s, e, delayTicks, () -> {
            ClearingTypes.ClearingResult result = StraightPathClearer.clearAlongStraightLine(level, s, e, direction);
            if (onComplete != null) onComplete.accept(result);
        });
    }

    /**
     * Queues clearing along a placed Bezier connection (a Create {@code BezierConnection}).
     *
     * @param onComplete receives the result, may be null
     */
    public static void queueBezierClearing(ServerLevel level, Object connection, ClearingTypes.ClearingRequest request,
                                           @Nullable Consumer<ClearingTypes.ClearingResult> onComplete) {
        List<BlockPos> positions = BezierConnectionPlacer.extractCurvePositions(connection, request.start());
        if (positions == null || positions.isEmpty()) {
            LOGGER.debug("[TERRAIN-CLEAR] No curve positions for connection at {}", request.start());
            if (onComplete != null) onComplete.accept(ClearingTypes.ClearingResult.failure());
            return;
        }
        List<BlockPos> path = List.copyOf(positions);
        enqueue(level, path.get(0), path.get(path.size() - 1), 0, () -> {
            ClearingTypes.ClearingResult result = clearAlongPositions(level, path, request);
            if (onComplete != null) onComplete.accept(result);
        });
    }

    /** Jobs waiting to run. */
    public static int pendingCount() {
        return QUEUE.size();
    }

    /** Runs due jobs whose chunks are loaded; called at the end of every server tick. */
    public static void processQueue(MinecraftServer server) {
        int ran = 0;
        int size = QUEUE.size();
        for (int i = 0; i < size && ran < MAX_JOBS_PER_TICK; i++) {
            Job job = QUEUE.poll();
            if (job == null) break;
            if (job.ticksLeft()[0] > 0) {
                job.ticksLeft()[0]--;
                QUEUE.add(job);
                continue;
            }
            if (!job.level().hasChunkAt(job.start()) || !job.level().hasChunkAt(job.end())) {
                if (++job.waited()[0] < MAX_WAIT_TICKS) {
                    QUEUE.add(job);
                } else {
                    LOGGER.warn("[TERRAIN-CLEAR] Dropping clearing {} -> {}: chunks never loaded", job.start(), job.end());
                }
                continue;
            }
            try {
                job.work().run();
            } catch (RuntimeException e) {
                LOGGER.error("[TERRAIN-CLEAR] Clearing {} -> {} failed", job.start(), job.end(), e);
            }
            ran++;
        }
    }

    /**
     * Clears slice by slice along arbitrary track positions: each slice lies across the local
     * direction of travel; slices inside placed stations are skipped; underground and wet
     * slices get tunnel walls; the box is relit.
     */
    static ClearingTypes.ClearingResult clearAlongPositions(ServerLevel level, List<BlockPos> path,
                                                            ClearingTypes.ClearingRequest request) {
        PlacedStationTracker stations = VillageTargetingSavedData.get(level).getStationTracker();
        RemovalUtil.ClearingContext ctx = new RemovalUtil.ClearingContext(level, request.villageBounds());
        Vec3[] normals = new Vec3[path.size()];
        for (int i = 0; i < path.size(); i++) {
            BlockPos a = path.get(Math.max(0, i - 1));
            BlockPos b = path.get(Math.min(path.size() - 1, i + 1));
            normals[i] = acrossTravel(b.getX() - a.getX(), b.getZ() - a.getZ());
            if (!stations.isPositionInsideStation(path.get(i))) {
                ClearingOperations.clearSegmentWithUndergroundAwareness(level, Vec3.atCenterOf(path.get(i)), normals[i], ctx);
            }
        }
        int removed = ctx.finish();

        int underground = 0;
        int tunnelIndex = 0;
        for (int i = 0; i < path.size(); i++) {
            BlockPos p = path.get(i);
            boolean below = UndergroundDetector.isSegmentUnderground(level, p);
            boolean wet = UnderwaterDetector.isSegmentUnderwater(level, p, normals[i]);
            if (below) underground++;
            if (below || wet) {
                DeferredTunnelFinisher.queueSegment(level, p, normals[i], tunnelIndex++, request.config());
            }
        }

        int margin = Math.max(0, RailwaysUntoldConfig.getHorizontalExpansion()) + LIGHT_MARGIN;
        int up = Math.max(RailwaysUntoldConfig.getVerticalExpansion(), 20) + LIGHT_MARGIN;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : path) {
            minX = Math.min(minX, p.getX()); minY = Math.min(minY, p.getY()); minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX()); maxY = Math.max(maxY, p.getY()); maxZ = Math.max(maxZ, p.getZ());
        }
        LightingUpdateUtil.updateLightingForArea(level,
            new BlockPos(minX - margin, minY - 1, minZ - margin), new BlockPos(maxX + margin, maxY + up, maxZ + margin));
        return ClearingTypes.ClearingResult.success(underground, removed);
    }

    private static void enqueue(ServerLevel level, BlockPos start, BlockPos end, int delayTicks, Runnable work) {
        QUEUE.add(new Job(level, start, end, work, new int[]{Math.max(0, delayTicks)}, new int[]{0}));
    }

    /** Horizontal unit vector across a travel step (dx, dz). */
    private static Vec3 acrossTravel(int dx, int dz) {
        double len = Math.hypot(dx, dz);
        if (len < 1e-6) return new Vec3(1, 0, 0);
        return new Vec3(-dz / len, 0, dx / len);
    }
}
