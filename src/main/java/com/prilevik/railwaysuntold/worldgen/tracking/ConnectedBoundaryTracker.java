package com.prilevik.railwaysuntold.worldgen.tracking;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.worldgen.integration.deferred.GraphMaintenanceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;

/**
 * Per-level index of the track the mod has placed, by chunk. Backends confirm each placed segment
 * here; crossing and collision checks read segments by chunk, and a span may be claimed only if it
 * crosses no placed track. Heads chain their own segments through the predecessor id.
 *
 * <p>The index lives for the server session.
 */
public final class ConnectedBoundaryTracker {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Y difference within which two spans are at the same level (for claims and span queries). */
    private static final int SAME_LEVEL_Y = 3;

    private static final Map<ServerLevel, LevelIndex> LEVELS = new WeakHashMap<>();

    private ConnectedBoundaryTracker() {
    }

    private static final class LevelIndex {
        final Map<ChunkPos, List<BoundarySegmentData.ConnectedSegment>> byChunk = new HashMap<>();
        final Map<UUID, UUID> tailByHead = new HashMap<>();
    }

    private static LevelIndex index(ServerLevel level) {
        return LEVELS.computeIfAbsent(level, l -> new LevelIndex());
    }

    // ---- placed segments -------------------------------------------------------------------

    /** Records a placed segment of {@code headId}'s main line; it becomes the head's tail. */
    public static synchronized BoundarySegmentData.ConnectedSegment confirmSegment(
            ServerLevel level, BlockPos start, BlockPos end, BoundarySegmentData.ConnectionType type,
            @Nullable List<BlockPos> footprint, @Nullable UUID headId) {
        return confirm(level, start, end, type, footprint, headId, false);
    }

    /**
     * Records a placed auxiliary segment (companion track, branch stub, station straight): indexed
     * for crossings, but not part of the head's chain.
     */
    public static synchronized BoundarySegmentData.ConnectedSegment confirmAuxiliarySegment(
            ServerLevel level, BlockPos start, BlockPos end, BoundarySegmentData.ConnectionType type,
            @Nullable List<BlockPos> footprint, @Nullable UUID headId) {
        return confirm(level, start, end, type, footprint, headId, true);
    }

    private static BoundarySegmentData.ConnectedSegment confirm(
            ServerLevel level, BlockPos start, BlockPos end, BoundarySegmentData.ConnectionType type,
            @Nullable List<BlockPos> footprint, @Nullable UUID headId, boolean auxiliary) {
        LevelIndex idx = index(level);
        UUID predecessor = headId == null || auxiliary ? null : idx.tailByHead.get(headId);
        BoundarySegmentData.ConnectedSegment segment = new BoundarySegmentData.ConnectedSegment(
            UUID.randomUUID(), predecessor, headId, start, end, type, footprint);
        for (ChunkPos chunk : chunksOf(segment)) {
            idx.byChunk.computeIfAbsent(chunk, c -> new ArrayList<>()).add(segment);
        }
        if (headId != null && !auxiliary) idx.tailByHead.put(headId, segment.segmentId);
        LOGGER.debug("[BOUNDARY] confirmed {}{}", segment, auxiliary ? " (auxiliary)" : "");
        GraphMaintenanceManager.noteGraphWrite(level.getGameTime());
        return segment;
    }

    /** Segments with any sampled point in {@code chunk}. */
    public static synchronized List<BoundarySegmentData.ConnectedSegment> getSegmentsInChunk(ServerLevel level, ChunkPos chunk) {
        List<BoundarySegmentData.ConnectedSegment> list = index(level).byChunk.get(chunk);
        return list == null ? List.of() : List.copyOf(list);
    }

    /** The id of the last main-line segment {@code headId} placed, or null. */
    @Nullable
    public static synchronized UUID getTailSegmentId(ServerLevel level, UUID headId) {
        return index(level).tailByHead.get(headId);
    }

    /**
     * Segments in the chunks the span covers (widened by {@code chunkMargin}) whose height range
     * lies within {@code yTolerance} of the span's.
     */
    public static synchronized List<BoundarySegmentData.ConnectedSegment> querySegmentsNearSpan(
            ServerLevel level, BlockPos start, BlockPos end, int chunkMargin, int yTolerance) {
        LevelIndex idx = index(level);
        int minY = Math.min(start.getY(), end.getY()) - yTolerance;
        int maxY = Math.max(start.getY(), end.getY()) + yTolerance;
        Set<BoundarySegmentData.ConnectedSegment> found = new LinkedHashSet<>();
        for (ChunkPos chunk : chunkRect(start, end, chunkMargin)) {
            for (BoundarySegmentData.ConnectedSegment seg : idx.byChunk.getOrDefault(chunk, List.of())) {
                if (seg.aabb.maxY() >= minY && seg.aabb.minY() <= maxY) found.add(seg);
            }
        }
        return new ArrayList<>(found);
    }

    /** All chunks of the rectangle between the chunks of {@code a} and {@code b}. */
    public static Set<ChunkPos> getChunksSpannedBySegment(BlockPos a, BlockPos b) {
        return chunkRect(a, b, 0);
    }

    private static Set<ChunkPos> chunkRect(BlockPos a, BlockPos b, int margin) {
        int minX = (Math.min(a.getX(), b.getX()) >> 4) - margin;
        int maxX = (Math.max(a.getX(), b.getX()) >> 4) + margin;
        int minZ = (Math.min(a.getZ(), b.getZ()) >> 4) - margin;
        int maxZ = (Math.max(a.getZ(), b.getZ()) >> 4) + margin;
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                chunks.add(new ChunkPos(x, z));
            }
        }
        return chunks;
    }

    private static Set<ChunkPos> chunksOf(BoundarySegmentData.ConnectedSegment segment) {
        Set<ChunkPos> chunks = new HashSet<>();
        BlockPos prev = null;
        for (BlockPos p : segment.curvePositions) {
            if (prev != null) chunks.addAll(chunkRect(prev, p, 0));
            prev = p;
        }
        return chunks;
    }

    // ---- claims ----------------------------------------------------------------------------

    /**
     * True when {@code headId} may lay track along start→end: the chord crosses no placed segment
     * at the same level, except where it joins one at an endpoint.
     */
    public static synchronized boolean wouldClaimSucceed(ServerLevel level, @Nullable BlockPos start,
                                                         @Nullable BlockPos end, UUID headId) {
        if (start == null || end == null) return true;
        LevelIndex idx = index(level);
        for (ChunkPos chunk : chunkRect(start, end, 0)) {
            for (BoundarySegmentData.ConnectedSegment seg : idx.byChunk.getOrDefault(chunk, List.of())) {
                if (blocks(seg, start, end)) return false;
            }
        }
        return true;
    }

    /**
     * A head stopped: it no longer extends its chain, so track later confirmed under its id starts
     * a new chain (no predecessor).
     */
    public static synchronized void releaseClaimsForHead(ServerLevel level, UUID headId) {
        index(level).tailByHead.remove(headId);
    }

    /** Forgets every level's index (server stop). */
    public static synchronized void clearAll() {
        LEVELS.clear();
    }

    // ---- geometry --------------------------------------------------------------------------

    /** Whether {@code seg} is in the way of the chord a→b: a proper 2D crossing at the same level. */
    private static boolean blocks(BoundarySegmentData.ConnectedSegment seg, BlockPos a, BlockPos b) {
        if (seg.start.equals(a) || seg.end.equals(a) || seg.start.equals(b) || seg.end.equals(b)) return false;
        int minY = Math.min(a.getY(), b.getY()) - SAME_LEVEL_Y;
        int maxY = Math.max(a.getY(), b.getY()) + SAME_LEVEL_Y;
        if (seg.aabb.maxY() < minY || seg.aabb.minY() > maxY) return false;
        List<BlockPos> pts = seg.curvePositions;
        for (int i = 1; i < pts.size(); i++) {
            BlockPos c = pts.get(i - 1);
            BlockPos d = pts.get(i);
            if (PlacedTrackInvariants.properIntersect(a.getX(), a.getZ(), b.getX(), b.getZ(), c.getX(), c.getZ(), d.getX(), d.getZ())) {
                return true;
            }
        }
        return false;
    }
}
