package com.prilevik.railwaysuntold.worldgen.terrain;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.spatial.DiagonalDirection;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Reads the loaded world ahead of a head: the ground height at every block ahead, the ground
 * beside the start on both sides, whether every chunk of the range is loaded, the structures
 * the path runs into and whether man-made blocks stand just ahead.
 */
public final class TerrainScanner {

    /** Distances beside the start at which the side ground is sampled. */
    private static final int[] SIDE_OFFSETS = {4, 8, 12, 16, 20, 24};
    /** Vertical tolerance when matching structures to the track height. */
    private static final int STRUCTURE_Y_TOLERANCE = 16;
    /** Blocks ahead checked for man-made blocks. */
    private static final int BUILDING_CHECK_RANGE = 24;

    private TerrainScanner() {}

    /** What a scan found; heights of 0 mean "unknown" (chunk not loaded). */
    public static final class TerrainScan {
        private final int[] heightProfile;
        private final int[] leftHeights;
        private final int[] rightHeights;
        private final boolean fullRange;
        private final List<StructureStart> detectedStructures;
        private final boolean buildingCollision;

        public TerrainScan(int[] heightProfile, int[] leftHeights, int[] rightHeights, boolean fullRange,
                           List<StructureStart> detectedStructures, boolean buildingCollision) {
            this.heightProfile = heightProfile;
            this.leftHeights = leftHeights;
            this.rightHeights = rightHeights;
            this.fullRange = fullRange;
            this.detectedStructures = List.copyOf(detectedStructures);
            this.buildingCollision = buildingCollision;
        }

        /** Index i = track height resting on the ground i+1 blocks ahead. */
        public int[] getHeightProfile() { return heightProfile; }

        /** Ground heights beside the start on the left (counter-clockwise) or right side. */
        public int[] getSideHeights(boolean left) { return left ? leftHeights : rightHeights; }

        public boolean canSeeFullRange() { return fullRange; }

        public boolean hasStructureCollision() { return !detectedStructures.isEmpty(); }

        public List<StructureStart> getDetectedStructures() { return detectedStructures; }

        public boolean hasBuildingCollision() { return buildingCollision; }
    }

    public static TerrainScan scanAhead(ServerLevel level, BlockPos start, Direction dir, int distance) {
        return scanAhead(level, start, dir, distance, RailwaysUntoldConfig.getDefault());
    }

    public static TerrainScan scanAhead(ServerLevel level, BlockPos start, Direction dir, int distance,
                                        RailwaysUntoldConfig config) {
        int[] profile = new int[Math.max(0, distance)];
        boolean full = sampleLine(level, start, dir.getStepX(), dir.getStepZ(), profile);
        Direction left = dir.getCounterClockWise();
        int[] leftHeights = sampleSide(level, start, left.getStepX(), left.getStepZ());
        int[] rightHeights = sampleSide(level, start, -left.getStepX(), -left.getStepZ());
        BlockPos end = start.relative(dir, Math.max(1, distance));
        BlockPos buildingEnd = start.relative(dir, Math.max(1, Math.min(distance, BUILDING_CHECK_RANGE)));
        return finish(level, start, end, buildingEnd, profile, leftHeights, rightHeights, full, config);
    }

    /**
     * Scan along a diagonal heading; null when a chunk of the range is not loaded (the caller
     * defers rather than planning a diagonal through unknown ground).
     */
    @Nullable
    public static TerrainScan scanAheadDiagonal(ServerLevel level, BlockPos start, DiagonalDirection diagonal,
                                                int distance, RailwaysUntoldConfig config) {
        int sx = diagonal.getStepX();
        int sz = diagonal.getStepZ();
        int[] profile = new int[Math.max(0, distance)];
        if (!sampleLine(level, start, sx, sz, profile)) {
            return null;
        }
        // Left of heading (sx, sz) is (sz, -sx) in x-east/z-south coordinates.
        int[] leftHeights = sampleSide(level, start, sz, -sx);
        int[] rightHeights = sampleSide(level, start, -sz, sx);
        BlockPos end = start.offset(sx * distance, 0, sz * distance);
        int b = Math.min(distance, BUILDING_CHECK_RANGE);
        BlockPos buildingEnd = start.offset(sx * b, 0, sz * b);
        return finish(level, start, end, buildingEnd, profile, leftHeights, rightHeights, true, config);
    }

    private static TerrainScan finish(ServerLevel level, BlockPos start, BlockPos end, BlockPos buildingEnd,
                                      int[] profile, int[] leftHeights, int[] rightHeights, boolean full,
                                      RailwaysUntoldConfig config) {
        List<StructureStart> structures = StructureDetector.getStructuresInPath(
            level, start, end, start.getY(), STRUCTURE_Y_TOLERANCE, config);
        structures = StructureDetector.filterStructuresWithActualBlocks(level, start, end, structures);
        boolean building = StructureDetector.hasNonNaturalBlocksInPath(level, start,
            buildingEnd, Math.max(0, RailwaysUntoldConfig.getHorizontalExpansion()),
            Math.max(1, RailwaysUntoldConfig.getVerticalExpansion()));
        return new TerrainScan(profile, leftHeights, rightHeights, full, structures, building);
    }

    /** Fills profile[i] with the ground at start + step·(i+1); false if a chunk was not loaded. */
    private static boolean sampleLine(ServerLevel level, BlockPos start, int sx, int sz, int[] profile) {
        boolean full = true;
        for (int i = 0; i < profile.length; i++) {
            BlockPos p = start.offset(sx * (i + 1), 0, sz * (i + 1));
            if (level.hasChunkAt(p)) {
                profile[i] = TerrainHeightUtil.getGroundLevel(level, p);
            } else {
                profile[i] = 0;
                full = false;
            }
        }
        return full;
    }

    private static int[] sampleSide(ServerLevel level, BlockPos start, int sx, int sz) {
        int[] side = new int[SIDE_OFFSETS.length];
        for (int i = 0; i < SIDE_OFFSETS.length; i++) {
            BlockPos p = start.offset(sx * SIDE_OFFSETS[i], 0, sz * SIDE_OFFSETS[i]);
            side[i] = level.hasChunkAt(p) ? TerrainHeightUtil.getGroundLevel(level, p) : 0;
        }
        return side;
    }
}
