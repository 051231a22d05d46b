/*
 * Holds the state of the current route search in static volatile fields so other threads can read
 * it for display. begin records the endpoints and cell total, resets the count, and sets the
 * frontier to the start's chunk. progress updates the count and frontier, and end turns the
 * display off. sidebarLines and statusInline return empty output while no search is active.
 */
package com.prilevik.railwaysuntold.worldgen.planner.terrainfollow;

import java.util.List;

import net.minecraft.core.BlockPos;

public final class TerrainFollowProgress {

    private static volatile boolean searching = false;
    private static volatile int startX, startZ, targetX, targetZ;
    private static volatile int totalCells;
    private static volatile long cellsExpanded;
    private static volatile int frontierChunkX, frontierChunkZ;

    private TerrainFollowProgress() {
    }

    public static void begin(BlockPos start, BlockPos target, int totalCells) {
        startX = start.getX();
        startZ = start.getZ();
        targetX = target.getX();
        targetZ = target.getZ();
        TerrainFollowProgress.totalCells = totalCells;
        cellsExpanded = 0;
        // Shifting by 4 converts block coordinates to 16-block chunk coordinates, rounding down
        // for negatives, so -1 gives chunk -1.
        frontierChunkX = start.getX() >> 4;
        frontierChunkZ = start.getZ() >> 4;
        // searching is written last, so a reader that sees it true also sees the fields written
        // before it.
        searching = true;
    }

    public static void progress(long expanded, int worldX, int worldZ) {
        cellsExpanded = expanded;
        frontierChunkX = worldX >> 4;
        frontierChunkZ = worldZ >> 4;
    }

    public static void end() {
        searching = false;
    }

    /**
     * %,d groups the digits with the locale's separator.
     */
    public static List<String> sidebarLines() {
        if (!searching) {
            return List.of();
        }
        return List.of(
            String.format("Planning route -> (%d,%d)", targetX, targetZ),
            String.format("  from (%d,%d)", startX, startZ),
            String.format("  searched %,d / %,d cells", cellsExpanded, totalCells),
            String.format("  frontier chunk (%d,%d)", frontierChunkX, frontierChunkZ)
        );
    }

    public static String statusInline() {
        if (!searching) {
            return "";
        }
        return String.format(" | planning (%d,%d)->(%d,%d): %,d/%,d cells, frontier chunk (%d,%d)",
            startX, startZ, targetX, targetZ, cellsExpanded, totalCells, frontierChunkX, frontierChunkZ);
    }
}
