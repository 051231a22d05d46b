package com.prilevik.railwaysuntold.worldgen.village.util;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.chunk.ChunkCoordinateUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

/**
 * Scans path cells for man-made (non-natural) blocks.
 *
 * For each horizontal step along the path, checks columns beside the path
 * within the configured horizontal expansion.
 */
public final class PathClearanceScanner {

    private PathClearanceScanner() {}

    /**
     * Result of scanning a path for structures.
     */
    public record ScanResult(
            boolean isClear,
            boolean isUnloadedChunk,
            @Nullable BlockPos obstruction
    ) {
        public static ScanResult pathClear() {
            return new ScanResult(true, false, null);
        }

        /**
         * The position is the one whose chunk was not loaded, not an obstruction.
         */
        public static ScanResult pathUnloaded(BlockPos pos) {
            return new ScanResult(false, true, pos);
        }

        public static ScanResult pathBlocked(BlockPos pos) {
            return new ScanResult(false, false, pos);
        }

        @Nullable
        public BlockPos obstruction() {
            return obstruction;
        }
    }

    /**
     * Scans a straight-line path from 'from' to 'to' for man-made structures.
     *
     * At each horizontal step along the travel direction, checks positions
     * perpendicular to the path on both sides up to the horizontal expansion.
     * Each of these columns is scanned from 2 below the surface up to the
     * vertical expansion above it; the first non-natural block blocks the path.
     *
     * @param level         the server level
     * @param from          start position of the path
     * @param to            end position of the path
     * @param pathDirection direction the path is traveling
     * @return scan result indicating whether the path is clear
     */
    public static ScanResult scanPathForStructures(
            ServerLevel level,
            BlockPos from,
            BlockPos to,
            Direction pathDirection) {

        Direction left = pathDirection.getCounterClockWise();
        Direction right = pathDirection.getClockWise();
        // Clamped to at least 1, so every center also checks one column on each side. Expansion 2
        // scans 5 columns per step.
        int horizontalExpansion = Math.max(1, RailwaysUntoldConfig.getHorizontalExpansion());
        int verticalExpansion = Math.max(1, RailwaysUntoldConfig.getVerticalExpansion());

        // Only the horizontal distance counts, because 'to' is projected to from's Y. The walk
        // itself follows pathDirection, so 'to' sets just the step count. Example: from (0,64,0)
        // to (5,70,0) gives 5, so centers at steps 0..5 are scanned.
        int totalDistance = (int) Math.sqrt(from.distSqr(to.atY(from.getY())));

        for (int distance = 0; distance <= totalDistance; distance++) {
            BlockPos center = from.relative(pathDirection, distance);

            ChunkPos chunkPos = new ChunkPos(center);
            if (!ChunkCoordinateUtil.isChunkLoaded(level, chunkPos)) {
                return ScanResult.pathUnloaded(center);
            }

            for (int offset = -horizontalExpansion; offset <= horizontalExpansion; offset++) {
                BlockPos scanPos;
                if (offset == 0) {
                    scanPos = center;
                } else if (offset < 0) {
                    scanPos = center.relative(left, -offset);
                } else {
                    scanPos = center.relative(right, offset);
                }

                // Side columns can fall into a neighbouring chunk, so each one is checked even
                // after its center passed.
                if (!ChunkCoordinateUtil.isChunkLoaded(level, scanPos)) {
                    return ScanResult.pathUnloaded(scanPos);
                }

                BlockPos obstruction = scanColumn(level, scanPos, verticalExpansion);
                if (obstruction != null) {
                    return ScanResult.pathBlocked(obstruction);
                }
            }
        }

        return ScanResult.pathClear();
    }

    /**
     * Scans a curved path from 'from' to 'to' for man-made structures.
     *
     * Samples points along the line between both ends and checks a square
     * area around each sample point.
     *
     * @param level the server level
     * @param from  start position of the path
     * @param to    end position of the path
     * @return scan result indicating whether the path is clear
     */
    public static ScanResult scanCurvedPathForStructures(
            ServerLevel level,
            BlockPos from,
            BlockPos to) {

        int totalDx = to.getX() - from.getX();
        int totalDz = to.getZ() - from.getZ();

        // Ceil gives at least one sample per block of straight-line length. dx=3, dz=4 gives 5, so
        // t = 0, 0.2 … 1 and the last sample lands on 'to'. Equal X and Z return clear without
        // scanning any column.
        int distance = (int) Math.ceil(Math.sqrt(totalDx * totalDx + totalDz * totalDz));
        if (distance == 0) {
            return ScanResult.pathClear();
        }

        int horizontalExpansion = Math.max(1, RailwaysUntoldConfig.getHorizontalExpansion());
        int verticalExpansion = Math.max(1, RailwaysUntoldConfig.getVerticalExpansion());

        for (int i = 0; i <= distance; i++) {
            double t = (double) i / distance;

            int x = from.getX() + (int) Math.round(totalDx * t);
            int z = from.getZ() + (int) Math.round(totalDz * t);
            BlockPos center = new BlockPos(x, from.getY(), z);

            ChunkPos chunkPos = new ChunkPos(center);
            // The first unloaded chunk ends the scan, even if an obstruction lies further along.
            if (ChunkCoordinateUtil.getLoadedChunk(level, chunkPos) == null) {
                return ScanResult.pathUnloaded(center);
            }

            // The square is axis-aligned, (2h+1)² columns per sample. Neighbouring samples
            // overlap, so some columns are scanned more than once.
            for (int ox = -horizontalExpansion; ox <= horizontalExpansion; ox++) {
                for (int oz = -horizontalExpansion; oz <= horizontalExpansion; oz++) {
                    BlockPos scanPos = center.offset(ox, 0, oz);

                    if (ChunkCoordinateUtil.getLoadedChunk(level, scanPos) == null) {
                        return ScanResult.pathUnloaded(scanPos);
                    }

                    BlockPos obstruction = scanColumn(level, scanPos, verticalExpansion);
                    if (obstruction != null) {
                        return ScanResult.pathBlocked(obstruction);
                    }
                }
            }
        }

        return ScanResult.pathClear();
    }

    /**
     * Scans a vertical column upward from 2 below the motion-blocking surface
     * to verticalExpansion above it, looking for the first non-natural block.
     *
     * @return position of the detected structure, or null if column is clear
     */
    @Nullable
    private static BlockPos scanColumn(ServerLevel level, BlockPos pos, int verticalExpansion) {
        // The heightmap value is one above the topmost motion-blocking block. Offsets -2 and -1
        // therefore cover the top two surface blocks.
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());

        // Scan from 2 below surface up to verticalExpansion above it
        BlockPos.MutableBlockPos checkPos = new BlockPos.MutableBlockPos(pos.getX(), 0, pos.getZ());
        for (int yOffset = -2; yOffset <= verticalExpansion; yOffset++) {
            checkPos.setY(surfaceY + yOffset);
            BlockState state = level.getBlockState(checkPos);

            if (!NaturalBlockClassifier.isNaturalBlock(state, state.getBlock())) {
                // checkPos is reused across iterations, so a frozen copy is returned.
                return checkPos.immutable();
            }
        }

        return null;
    }

}
