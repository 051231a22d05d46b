package com.prilevik.railwaysuntold.worldgen.village;

import com.prilevik.railwaysuntold.util.chunk.ChunkBounds;
import com.prilevik.railwaysuntold.worldgen.village.util.NaturalBlockClassifier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Tells village chunks from open land in the loaded world, and lays out the runway (station zone)
 * beside a village's edge.
 */
public final class VillageEdgeFinder {
    /** Column sampling step inside a chunk. */
    private static final int SAMPLE_STEP = 2;
    /** Man-made blocks a chunk needs before it counts as built on. */
    private static final int MIN_BUILDING_BLOCKS = 3;
    /** Depth below the surface that is checked, in blocks. */
    private static final int SURFACE_DEPTH = 3;
    /** Distance of the runway track from the village edge, in blocks: beyond the 8 a head keeps from its buildings. */
    private static final int RUNWAY_EDGE_OFFSET = 9;
    /** Extra runway length beyond each village end, in blocks. */
    private static final int RUNWAY_OVERHANG = 8;

    private VillageEdgeFinder() {}

    /**
     * A runway beside a village: the track strip {@code trackStart -> trackEnd} in
     * {@code trackDirection}, the station position on it, and the approach direction it serves.
     */
    public static class StationZone {
        public final BlockPos stationPosition;
        public final Direction trackDirection;
        public final Direction approachDirection;
        public final BlockPos trackStart;
        public final BlockPos trackEnd;
        @Nullable
        public final VillageBounds villageBounds;

        public StationZone(BlockPos stationPosition, Direction trackDirection, Direction approachDirection,
                           BlockPos trackStart, BlockPos trackEnd, @Nullable VillageBounds villageBounds) {
            this.stationPosition = stationPosition;
            this.trackDirection = trackDirection;
            this.approachDirection = approachDirection;
            this.trackStart = trackStart;
            this.trackEnd = trackEnd;
            this.villageBounds = villageBounds;
        }

        @Override
        public String toString() {
            return "StationZone[" + trackStart.toShortString() + " -> " + trackEnd.toShortString()
                + " dir=" + trackDirection + " station=" + stationPosition.toShortString() + "]";
        }
    }

    /**
     * Whether a loaded chunk is free of village buildings: null when the chunk is not loaded,
     * false when man-made blocks lie at its surface.
     */
    @Nullable
    public static Boolean isChunkClear(ServerLevel level, int chunkX, int chunkZ) {
        // Integer.MIN_VALUE marks the plain surface scan, which has no track height.
        return scanChunk(level, chunkX, chunkZ, Integer.MIN_VALUE);
    }

    /** Like {@link #isChunkClear}, counting only blocks in the band a track at {@code trackY} passes through. */
    @Nullable
    public static Boolean isChunkClearForTrack(ServerLevel level, int chunkX, int chunkZ, int trackY) {
        return scanChunk(level, chunkX, chunkZ, trackY);
    }

    /** True if buildings are visible in the loaded chunks around a village center. */
    public static boolean canSeeVillageBlocks(ServerLevel level, BlockPos center) {
        // Checks the 3x3 chunks around the center. An unloaded chunk gives null, which does not
        // count as buildings.
        int cx = center.getX() >> 4;
        int cz = center.getZ() >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (Boolean.FALSE.equals(isChunkClear(level, cx + dx, cz + dz))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Nullable
    private static Boolean scanChunk(ServerLevel level, int chunkX, int chunkZ, int trackY) {
        if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
            return null;
        }
        int found = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Every second column is sampled: 8 by 8 = 64 samples per chunk.
        for (int x = (chunkX << 4); x < (chunkX << 4) + 16; x += SAMPLE_STEP) {
            for (int z = (chunkZ << 4); z < (chunkZ << 4) + 16; z += SAMPLE_STEP) {
                // The MOTION_BLOCKING height is one above the top blocking block, so surface - 1
                // is that block.
                int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                // The plain scan checks the top three blocks of the column. The track scan checks
                // from one below the track to four above it, capped below the surface; e.g. trackY
                // 64 under a surface of 67 checks 63 to 66.
                int fromY = trackY == Integer.MIN_VALUE ? surface - SURFACE_DEPTH : trackY - 1;
                int toY = trackY == Integer.MIN_VALUE ? surface - 1 : Math.min(trackY + 4, surface - 1);
                for (int y = fromY; y <= toY; y++) {
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (!state.isAir() && !NaturalBlockClassifier.isNaturalBlock(state, state.getBlock())) {
                        // The third such column ends the scan early; the rest of the chunk is not
                        // sampled.
                        if (++found >= MIN_BUILDING_BLOCKS) {
                            return false;
                        }
                        // A column counts at most once, since its first man-made block ends its
                        // scan. Three separate columns are therefore needed.
                        break;
                    }
                }
            }
        }
        return true;
    }

    /**
     * The runway for a head approaching in {@code approachDir}: a straight track
     * {@link #RUNWAY_EDGE_OFFSET} blocks outside the village edge on the station side ({@link RunwayPositionCalculator#getStationSide}),
     * running in {@code approachDir} along the whole village plus an overhang, at ground level of
     * its middle.
     */
    public static StationZone findStationZone(ServerLevel level, VillageBounds bounds, Direction approachDir) {
        ChunkBounds cb = bounds.toChunkBounds();
        Direction side = RunwayPositionCalculator.getStationSide(approachDir);
        // The village is widened to whole chunks. For example, chunks 0 to 2 give x from 0 to 47.
        int minX = cb.minChunkX() << 4;
        int maxX = (cb.maxChunkX() << 4) + 15;
        int minZ = cb.minChunkZ() << 4;
        int maxZ = (cb.maxChunkZ() << 4) + 15;
        // Position across the runway (the line's fixed coordinate), outside the station side.
        int line = switch (side) {
            case NORTH -> minZ - RUNWAY_EDGE_OFFSET;
            case SOUTH -> maxZ + RUNWAY_EDGE_OFFSET;
            case WEST -> minX - RUNWAY_EDGE_OFFSET;
            default -> maxX + RUNWAY_EDGE_OFFSET;
        };
        boolean alongX = approachDir.getAxis() == Direction.Axis.X;
        // With the overhang, 0 to 47 becomes a runway from -8 to 55.
        int from = (alongX ? minX : minZ) - RUNWAY_OVERHANG;
        int to = (alongX ? maxX : maxZ) + RUNWAY_OVERHANG;
        // floorDiv rounds down for negative sums too: from -20 to 15 gives -3, not -2.
        int mid = Math.floorDiv(from + to, 2);
        // East and south step positively, so the track starts at the low end; west and north start
        // at the high end.
        boolean positive = approachDir.getStepX() + approachDir.getStepZ() > 0;
        int startCoord = positive ? from : to;
        int endCoord = positive ? to : from;

        int midGX = alongX ? mid : line;
        int midGZ = alongX ? line : mid;
        // One ground height, taken at the runway's middle, is used for the whole track and the
        // station.
        int y = RunwayPositionCalculator.getGroundLevel(level, midGX, midGZ);
        BlockPos station = new BlockPos(midGX, y, midGZ);
        BlockPos start = alongX ? new BlockPos(startCoord, y, line) : new BlockPos(line, y, startCoord);
        BlockPos end = alongX ? new BlockPos(endCoord, y, line) : new BlockPos(line, y, endCoord);
        // The track runs in the approach direction, so both direction fields hold the same value.
        return new StationZone(station, approachDir, approachDir, start, end, bounds);
    }
}
