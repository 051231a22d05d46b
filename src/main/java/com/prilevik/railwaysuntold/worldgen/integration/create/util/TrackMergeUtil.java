package com.prilevik.railwaysuntold.worldgen.integration.create.util;

import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * Merging new track into track already in the world: real track is kept, fake track and empty
 * cells get real straight track, and gaps between two track positions are bridged in blocks and
 * in the graph.
 */
public final class TrackMergeUtil {

    private static final Logger LOGGER = LogUtils.getLogger();

    private TrackMergeUtil() {}

    /** Outcome of {@link #ensureRealTrack}. */
    public static final class EnsureResult {
        /** True when real or fake track occupied the position before the call. */
        public final boolean hadExistingTrack;

        EnsureResult(boolean hadExistingTrack) {
            this.hadExistingTrack = hadExistingTrack;
        }
    }

    /** Makes sure real track is at {@code pos}, placing straight track along {@code expectedDirection} if needed. */
    public static EnsureResult ensureRealTrack(ServerLevel level, BlockPos pos, Direction expectedDirection) {
        return new EnsureResult(CreateTrackUtil.placeTrack(level, pos, CreateTrackUtil.getStraightTrack(expectedDirection)));
    }

    /**
     * Fills the straight run from {@code trackStart} to {@code trackEnd} with real track where it
     * is missing or fake, and joins the run into the track graph.
     */
    public static void bridgeTrackGraph(ServerLevel level, BlockPos trackStart, BlockPos trackEnd, Direction direction) {
        int distance = Math.abs(direction.getAxis() == Direction.Axis.X
            ? trackEnd.getX() - trackStart.getX() : trackEnd.getZ() - trackStart.getZ());
        for (int i = 0; i <= distance; i++) {
            ensureRealTrack(level, trackStart.relative(direction, i), direction);
        }
        if (!DirectGraphConnector.connectStraightDirect(level, trackStart, trackEnd, direction)) {
            LOGGER.warn("[TRACK-GRAPH] Could not bridge the graph {} -> {}", trackStart, trackEnd);
        }
    }
}
