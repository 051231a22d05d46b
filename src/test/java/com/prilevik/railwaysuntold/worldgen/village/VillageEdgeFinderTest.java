/*
 * Checks VillageEdgeFinder on a seeded ServerLevel. The first test builds a station zone beside
 * fixed chunk bounds for all four approach directions. It checks that the track runs along the
 * approach, spans the village, and keeps its start, station and end outside the village in the
 * chunk row or column that RunwayPositionCalculator gives. The second test finds a real village
 * and checks that a chunk's clearness is unknown until that chunk loads, false at the village
 * centre, and true three chunks past the village's east edge.
 */
package com.prilevik.railwaysuntold.worldgen.village;

import static org.junit.jupiter.api.Assertions.*;

import com.prilevik.railwaysuntold.util.chunk.ChunkBounds;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Station zones (runways) beside a village's bounds, and village chunks told from open land. */
class VillageEdgeFinderTest {

    @AfterEach
    void forgetCaches() {
        // Located villages are cached across calls, so the cache is cleared to keep one test's
        // results out of the next.
        VillageLocator.clearCache();
    }

    @Test
    void runwayLiesOutsideTheStationSideAndRunsAlongTheApproach() {
        ServerLevel level = new ServerLevel(null, Level.OVERWORLD, 4242L, null);
        // The bounds are in chunks, minimum and maximum X and then Z, the same as the ChunkBounds
        // below: 4 chunks (64 blocks) in X and 3 chunks (48 blocks) in Z.
        VillageBounds bounds = new VillageBounds(10, 13, -4, -2);
        for (Direction approach : List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST)) {
            VillageEdgeFinder.StationZone zone = VillageEdgeFinder.findStationZone(level, bounds, approach);
            Direction side = RunwayPositionCalculator.getStationSide(approach);
            assertEquals(approach, zone.trackDirection);
            assertTrue(side.getAxis() != approach.getAxis(), "the station sits beside the line, not across it");

            // Track runs in the approach direction, past both village ends.
            int along = (zone.trackEnd.getX() - zone.trackStart.getX()) * approach.getStepX()
                + (zone.trackEnd.getZ() - zone.trackStart.getZ()) * approach.getStepZ();
            // The track must be longer than the village is deep along the approach: over 64 blocks
            // for EAST or WEST and over 48 for NORTH or SOUTH.
            assertTrue(along > (approach.getAxis() == Direction.Axis.X ? 4 : 3) * 16, "runway spans the village");

            // Every runway block is outside the village chunks, in the chunk row/column the calculator names.
            int[] runwayChunk = RunwayPositionCalculator.getRunwayChunkCoordinates(approach,
                new ChunkBounds(10, 13, -4, -2));
            for (BlockPos pos : List.of(zone.trackStart, zone.stationPosition, zone.trackEnd)) {
                // A right shift by 4 floors toward negative infinity, so block Z -33 falls in
                // chunk -3, not -2.
                int cx = pos.getX() >> 4;
                int cz = pos.getZ() >> 4;
                assertFalse(cx >= 10 && cx <= 13 && cz >= -4 && cz <= -2, pos + " inside the village");
                // A station north or south of the line puts the runway in one chunk row, checked
                // against index 1 (Z); otherwise it lies in one chunk column, checked against
                // index 0 (X).
                if (side.getAxis() == Direction.Axis.Z) {
                    assertEquals(runwayChunk[1], cz);
                } else {
                    assertEquals(runwayChunk[0], cx);
                }
            }
        }
    }

    @Test
    void loadedVillageChunksAreBuiltOnAndOpenLandIsClear() {
        ServerLevel level = new ServerLevel(null, Level.OVERWORLD, 4242L, null);
        VillageInfo village = VillageLocator.findVillagesInRadius(level, level.getSharedSpawnPos(), 1500).get(0);
        int cx = village.center.getX() >> 4;
        int cz = village.center.getZ() >> 4;
        // Null means that nothing can be said before the chunk is generated.
        assertNull(VillageEdgeFinder.isChunkClear(level, cx, cz), "unknown until loaded");
        assertFalse(VillageEdgeFinder.canSeeVillageBlocks(level, village.center));

        level.getChunk(cx, cz);
        assertEquals(Boolean.FALSE, VillageEdgeFinder.isChunkClear(level, cx, cz));
        assertTrue(VillageEdgeFinder.canSeeVillageBlocks(level, village.center));

        PredictedVillageLayout layout = VillageLayoutPredictor.predict(level, new ChunkPos(cx, cz));
        // Three chunks east of the predicted layout's last chunk, on the centre's row, lies land
        // that the village does not reach.
        int outsideX = layout.chunkBounds().maxChunkX() + 3;
        level.getChunk(outsideX, cz);
        assertEquals(Boolean.TRUE, VillageEdgeFinder.isChunkClear(level, outsideX, cz));
    }
}
