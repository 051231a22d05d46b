package com.prilevik.railwaysuntold.worldgen.terrain.clearing;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainHeightUtil;
import com.prilevik.railwaysuntold.worldgen.terrain.UndergroundDetector;
import com.prilevik.railwaysuntold.worldgen.terrain.clearing.util.RemovalUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Clears one slice of the track corridor: {@code horizontalExpansion} blocks to each side of
 * the track and {@code verticalExpansion} blocks up from the track level. Underground the slice
 * is bored and its roof kept; at the surface a thin cap left over the slice (ground no more
 * than {@link #OPEN_CUT_DEPTH} above it) is removed too, so the cut stays open to the sky.
 */
public final class ClearingOperations {

    /** At the surface, ground up to this many blocks above the slice is cut away. */
    static final int OPEN_CUT_DEPTH = 3;

    private ClearingOperations() {}

    /**
     * @param center centre of the track block
     * @param normal horizontal unit vector across the track
     */
    public static void clearSegmentWithUndergroundAwareness(ServerLevel level, Vec3 center, Vec3 normal,
                                                            RemovalUtil.ClearingContext ctx) {
        int h = Math.max(0, RailwaysUntoldConfig.getHorizontalExpansion());
        int v = Math.max(1, RailwaysUntoldConfig.getVerticalExpansion());
        BlockPos track = BlockPos.containing(center);
        boolean underground = UndergroundDetector.isSegmentUnderground(level, track);
        for (int o = -h; o <= h; o++) {
            BlockPos column = BlockPos.containing(center.x + normal.x * o, center.y, center.z + normal.z * o);
            int top = v;
            if (!underground) {
                int ground = TerrainHeightUtil.getGroundLevel(level, column);
                int above = ground - (column.getY() + v + 1);
                if (above > 0 && above <= OPEN_CUT_DEPTH) top = v + above;
            }
            for (int dy = 0; dy <= top; dy++) {
                ctx.remove(column.above(dy));
            }
        }
    }
}
