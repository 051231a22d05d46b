/*
 * Builds solid stone with a canyon at x 16..31 cut down to y 30 between banks at y 63. It then
 * places supports along a straight at y 66 from x 0 to 48 and checks that a stone-brick deck and
 * one pier appear over the canyon only.
 */
package com.prilevik.railwaysuntold.worldgen.placement.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** Bridge decks and piers under elevated track crossing a canyon, none on the banks. */
class SupportPlacementServiceTest {

    /**
     * The track is 3 blocks above the banks and 36 above the canyon floor.
     */
    private static final int TRACK_Y = 66;
    private static final int BANK_Y = 63;
    private static final int CANYON_FLOOR_Y = 30;
    /**
     * The canyon bounds are inclusive, so the canyon is 16 columns wide.
     */
    private static final int CANYON_MIN_X = 16;
    private static final int CANYON_MAX_X = 31;

    @Test
    void deckAndSpacedPiersCarryTrackOverCanyonOnly() {
        ServerLevel level = new MinecraftServer(0L, null).overworld();
        // Fills x -2..50, z -8..8, y 20..90 with stone up to each column's ground and air above
        // it, using flag 3 (neighbour and client updates).
        for (int x = -2; x <= 50; x++) {
            int ground = x >= CANYON_MIN_X && x <= CANYON_MAX_X ? CANYON_FLOOR_Y : BANK_Y;
            for (int z = -8; z <= 8; z++) {
                for (int y = 20; y <= 90; y++) {
                    level.setBlock(new BlockPos(x, y, z),
                            (y <= ground ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
                }
            }
        }

        SupportPlacementService.placeSupportsAlongStraight(
                PlacementContext.detached(level, RailwaysUntoldConfig.getDefault()),
                new BlockPos(0, TRACK_Y, 0), new BlockPos(48, TRACK_Y, 0));

        // The deck row sits directly under the track, at y 65.
        int deckY = TRACK_Y - 1;
        // The deck is 7 blocks wide (z -3..3), checked at the canyon's middle column, x 24.
        for (int z = -3; z <= 3; z++) {
            assertEquals(Blocks.STONE_BRICKS, block(level, 24, deckY, z).getBlock(), "deck across the canyon at z=" + z);
        }
        // x 6 and x 40 are bank columns, where the ground is only 3 below the track.
        assertTrue(block(level, 6, deckY, 0).isAir(), "no deck on the bank");
        assertTrue(block(level, 40, deckY, 0).isAir(), "no deck on the far bank");

        // Pier sites come every railing period (12) + pier depth (2) deck rows: over the 16-block
        // canyon that is one pier, 2 blocks deep, standing on the canyon floor.
        int pierColumns = 0;
        // y 45 lies between the canyon floor (30) and the deck (65), so only pier columns are
        // solid there.
        for (int x = CANYON_MIN_X; x <= CANYON_MAX_X; x++) {
            if (!block(level, x, 45, 0).isAir()) {
                pierColumns++;
                // Each pier column must be stone bricks all the way from y 31 up to y 64, just
                // under the deck.
                for (int y = CANYON_FLOOR_Y + 1; y < deckY; y++) {
                    assertEquals(Blocks.STONE_BRICKS, block(level, x, y, 0).getBlock(), "pier at x=" + x + " y=" + y);
                }
            }
        }
        // Two solid columns make a single pier, 2 blocks deep.
        assertEquals(2, pierColumns);
    }

    private static BlockState block(ServerLevel level, int x, int y, int z) {
        return level.getBlockState(new BlockPos(x, y, z));
    }
}
