package com.prilevik.railwaysuntold.worldgen.placement.support;

import com.prilevik.railwaysuntold.util.block.ChunkSafeBlockAccess;
import com.prilevik.railwaysuntold.worldgen.backend.TrackBackends;

import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Where a bridge pass must not put deck, railing or pier blocks: the footprint of the track it
 * carries, the zone around foreign track it meets (junctions and crossings), and deck columns
 * under foreign track running alongside (a branch leaving the line).
 * Positions are packed with {@link BlockPos#asLong}.
 */
final class BridgeExclusions {

    /** Horizontal reach of a junction zone around foreign track. */
    static final int JUNCTION_RADIUS = 2;

    private final ServerLevel level;
    private final LongSet footprint;
    private final Long2BooleanOpenHashMap foreignTrackCache = new Long2BooleanOpenHashMap();

    BridgeExclusions(ServerLevel level, LongSet footprint) {
        this.level = level;
        this.footprint = new LongOpenHashSet(footprint);
    }

    /** Track blocks of the line being carried. */
    boolean isTrackFootprint(long pos) {
        return footprint.contains(pos);
    }

    /** Within {@link #JUNCTION_RADIUS} blocks (same height) of foreign track. */
    boolean inJunctionZone(long pos) {
        BlockPos center = BlockPos.of(pos);
        int x = center.getX();
        int y = center.getY();
        int z = center.getZ();
        for (int dx = -JUNCTION_RADIUS; dx <= JUNCTION_RADIUS; dx++) {
            for (int dz = -JUNCTION_RADIUS; dz <= JUNCTION_RADIUS; dz++) {
                if (isForeignTrack(BlockPos.asLong(x + dx, y, z + dz))) return true;
            }
        }
        return false;
    }

    /** The deck column at {@code pos} lies under foreign track (a branch leaving on that side). */
    boolean onBranchSide(long pos) {
        return isForeignTrack(BlockPos.of(pos).above().asLong());
    }

    private boolean isForeignTrack(long pos) {
        if (footprint.contains(pos)) return false;
        if (foreignTrackCache.containsKey(pos)) return foreignTrackCache.get(pos);
        BlockState state = ChunkSafeBlockAccess.getBlockStateNonBlocking(level, BlockPos.of(pos));
        boolean track = state != null && TrackBackends.isTrackBlock(state);
        foreignTrackCache.put(pos, track);
        return track;
    }
}
