/*
 * Tests AutoLoadController. The corridor for a diagonal head must hold the chunk of every block on
 * its diagonal for CORRIDOR_AHEAD_CHUNKS × 16 blocks ahead, and enabling a session must also load
 * the chunks of segments waiting in the deferred companion queue. The queue is static, so that
 * test clears it before use and again in a finally block.
 */
package com.prilevik.railwaysuntold.worldgen.placement;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilevik.railwaysuntold.util.chunk.ChunkCoordinateUtil;
import com.prilevik.railwaysuntold.util.spatial.DiagonalDirection;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.placement.companion.CompanionSegmentSpec;
import com.prilevik.railwaysuntold.worldgen.placement.companion.DeferredCompanionQueue;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;

class AutoLoadControllerTest {

    /** A diagonal head's forced corridor holds every chunk its diagonal crosses, not only those east of it. */
    @Test
    void corridorFollowsDiagonalHeading() {
        // Runs every diagonal. The head keeps its position but is turned east or west to match the
        // sign of the diagonal's x step.
        for (DiagonalDirection diagonal : DiagonalDirection.values()) {
            TrackExpansionHead head = new TrackExpansionHead(UUID.randomUUID(), 1, new BlockPos(1020, 65, -1054), Direction.EAST);
            head.advanceTo(head.getPosition(), diagonal.getStepX() > 0 ? Direction.EAST : Direction.WEST, diagonal, 0);
            Set<ChunkPos> corridor = AutoLoadController.corridor(head);
            // Samples each block d from 0 to CORRIDOR_AHEAD_CHUNKS × 16 inclusive, moving one step
            // x and one step z per block.
            for (int d = 0; d <= AutoLoadController.CORRIDOR_AHEAD_CHUNKS * 16; d++) {
                BlockPos along = head.getPosition().offset(diagonal.getStepX() * d, 0, diagonal.getStepZ() * d);
                assertTrue(corridor.contains(new ChunkPos(along)), diagonal + " corridor misses " + along.toShortString());
            }
        }
    }

    /** A session loads the chunks of queued companion segments too, so one off every corridor is still laid. */
    @Test
    void sessionLoadsQueuedCompanionChunks() {
        MinecraftServer server = new MinecraftServer(0L, null);
        ServerLevel level = server.overworld();
        DeferredCompanionQueue.clear();
        // A straight from x 400 to 420 at z 5 covers chunk x 25 (blocks 400..415) and chunk x 26
        // (blocks 416..431), both in chunk row z 0.
        DeferredCompanionQueue.enqueue(level, new CompanionSegmentSpec.Pending(new CompanionSegmentSpec.Straight(
                new BlockPos(400, 70, 5), new BlockPos(420, 70, 5), Direction.EAST), UUID.randomUUID()));
        try {
            AutoLoadController.enable(server, 100);
            assertNotNull(ChunkCoordinateUtil.getLoadedChunk(level, 25, 0));
            assertNotNull(ChunkCoordinateUtil.getLoadedChunk(level, 26, 0));
        } finally {
            // Runs even when an assertion fails, so the session and the queued segment do not
            // carry over into other tests.
            AutoLoadController.disable(server, "test");
            DeferredCompanionQueue.clear();
        }
    }
}
