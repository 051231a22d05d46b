package com.prilevik.railwaysuntold.worldgen.tracking;

import net.minecraft.core.BlockPos;

/** Geometry of placed track segments given by their end blocks. */
public final class SegmentGeometryUtil {

    private SegmentGeometryUtil() {}

    /** Whether segment a1-a2 and segment b1-b2 have an end block in common (consecutive track joins so). */
    public static boolean sharesEndpoint(BlockPos a1, BlockPos a2, BlockPos b1, BlockPos b2) {
        return a1.equals(b1) || a1.equals(b2) || a2.equals(b1) || a2.equals(b2);
    }
}
