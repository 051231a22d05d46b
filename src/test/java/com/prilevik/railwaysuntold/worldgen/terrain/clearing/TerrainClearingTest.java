/*
 * Fills a 3-wide, 3-high corridor of dirt over a stone floor and places a protected station block
 * and a bedrock block inside it. It then queues a straight 20-block clearing east and runs the
 * queue. The test checks that the corridor is air or glowstone, that the floor, station and
 * bedrock stay, and that dirt past the run's end is untouched.
 */
package com.prilevik.railwaysuntold.worldgen.terrain.clearing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.worldgen.terrain.TerrainHeightUtil;
import com.prilevik.railwaysuntold.worldgen.village.VillageTargetingSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** Clearing along a straight run in the stand-in world. */
class TerrainClearingTest {

    @Test
    void clearingEmptiesTheCorridorAndKeepsProtectedBlocks() {
        ServerLevel level = new ServerLevel(null);
        // Loads chunks -2 to 3 by -2 to 2 so every block written or read exists.
        for (int cx = -2; cx <= 3; cx++) {
            for (int cz = -2; cz <= 2; cz++) level.getChunk(cx, cz);
        }
        // The start height is the ground at the origin, taken before the dirt is placed.
        BlockPos start = new BlockPos(0, TerrainHeightUtil.getGroundLevel(level, new BlockPos(0, 0, 0)), 0);
        int y = start.getY();
        // Dirt runs to x = 24, four blocks past the run's end, so an overrun would show at x = 23.
        for (int x = 0; x <= 24; x++) {
            level.setBlock(new BlockPos(x, y - 1, 0), Blocks.STONE.defaultBlockState(), 3);
            for (int dy = 0; dy <= 2; dy++) {
                for (int z = -1; z <= 1; z++) {
                    level.setBlock(new BlockPos(x, y + dy, z), Blocks.DIRT.defaultBlockState(), 3);
                }
            }
        }
        BlockPos station = new BlockPos(10, y + 1, 0);
        level.setBlock(station, Blocks.STONE_BRICKS.defaultBlockState(), 3);
        // Only the station is registered as protected; the bedrock relies on being bedrock.
        VillageTargetingSavedData.get(level).getStationBlockProtection().protect(station);
        BlockPos bedrock = new BlockPos(12, y + 1, 1);
        level.setBlock(bedrock, Blocks.BEDROCK.defaultBlockState(), 3);

        BlockPos end = start.relative(Direction.EAST, 20);
        // A one-element array lets the callback lambda store its result.
        ClearingTypes.ClearingResult[] result = new ClearingTypes.ClearingResult[1];
        DeferredTerrainClearer.queueStraightClearing(level, start, end, Direction.EAST, 0, r -> result[0] = r);
        // Clearing happens only when the queue is processed, and the result arrives through the
        // callback.
        DeferredTerrainClearer.processQueue(null);
        assertTrue(result[0] != null && result[0].success());

        // Checked width is the configured horizontal expansion, with negatives treated as 0 and
        // capped at 1, since dirt was placed only to |z| = 1.
        int h = Math.max(0, RailwaysUntoldConfig.getHorizontalExpansion());
        for (int x = 0; x <= 20; x++) {
            for (int dy = 0; dy <= 2; dy++) {
                for (int z = -Math.min(h, 1); z <= Math.min(h, 1); z++) {
                    BlockPos p = new BlockPos(x, y + dy, z);
                    if (p.equals(station) || p.equals(bedrock)) continue;
                    BlockState state = level.getBlockState(p);
                    // Glowstone counts as cleared as well as air.
                    assertTrue(state.isAir() || state.is(Blocks.GLOWSTONE), "not cleared at " + p + ": " + state);
                }
            }
            // The floor under the corridor's centre must stay stone.
            assertEquals(Blocks.STONE, level.getBlockState(new BlockPos(x, y - 1, 0)).getBlock(), "floor at x=" + x);
        }
        assertEquals(Blocks.STONE_BRICKS, level.getBlockState(station).getBlock());
        assertEquals(Blocks.BEDROCK, level.getBlockState(bedrock).getBlock());
        // Beyond the run nothing was touched.
        assertEquals(Blocks.DIRT, level.getBlockState(new BlockPos(23, y, 0)).getBlock());
    }
}
