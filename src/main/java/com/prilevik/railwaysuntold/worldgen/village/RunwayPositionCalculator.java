package com.prilevik.railwaysuntold.worldgen.village;

import com.prilevik.railwaysuntold.util.chunk.ChunkBounds;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Where a village's runway lies: the straight strip one chunk outside a village edge, parallel to
 * the approach, on which the station is built. A head travelling {@code approachDir} passes the
 * village with the station on its right-hand side.
 */
public final class RunwayPositionCalculator {

    private RunwayPositionCalculator() {}

    /** The village side the station sits on for a head approaching in {@code approachDir}. */
    public static Direction getStationSide(Direction approachDir) {
        return approachDir.getClockWise();
    }

    /** Chunk {x, z} of the runway's center: the middle of the station side, one chunk outside the bounds. */
    public static int[] getRunwayChunkCoordinates(Direction approachDir, ChunkBounds bounds) {
        int midX = Math.floorDiv(bounds.minChunkX() + bounds.maxChunkX(), 2);
        int midZ = Math.floorDiv(bounds.minChunkZ() + bounds.maxChunkZ(), 2);
        return switch (getStationSide(approachDir)) {
            case NORTH -> new int[] {midX, bounds.minChunkZ() - 1};
            case SOUTH -> new int[] {midX, bounds.maxChunkZ() + 1};
            case WEST -> new int[] {bounds.minChunkX() - 1, midZ};
            default -> new int[] {bounds.maxChunkX() + 1, midZ};
        };
    }

    /**
     * The height a track laid at (x, z) rests on: the loaded surface where the chunk is loaded,
     * else the generator's surface estimate.
     */
    public static int getGroundLevel(ServerLevel level, int x, int z) {
        if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) != null) {
            return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        }
        return level.getChunkSource().getGenerator().getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
            level, level.getChunkSource().randomState());
    }
}
