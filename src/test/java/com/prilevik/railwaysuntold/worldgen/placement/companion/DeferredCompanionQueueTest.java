package com.prilevik.railwaysuntold.worldgen.placement.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/**
 * A queued companion segment is attempted only once due, is persisted with its failure count,
 * comes back after a restart, and is dropped after repeated failures (no track backend is active
 * here, so every placement fails).
 */
class DeferredCompanionQueueTest {

    @Test
    void queuedSegmentRunsWhenDueSurvivesRestartAndIsDroppedAfterFailures() {
        MinecraftServer server = new MinecraftServer(0L, null);
        ServerLevel level = server.overworld();
        // Chunk (0, 0) holds every block of the spec, x 2..12 at z 5.
        level.getChunk(0, 0);
        // The queue is static, so entries left by other tests would otherwise be ticked here too.
        DeferredCompanionQueue.clear();
        CompanionSegmentSpec spec = new CompanionSegmentSpec.Straight(
                new BlockPos(2, 70, 5), new BlockPos(12, 70, 5), Direction.EAST);

        DeferredCompanionQueue.enqueue(level, new CompanionSegmentSpec.Pending(spec, UUID.randomUUID()));
        // This instance is fetched once. The later asserts depend on the queue updating it in
        // place.
        CompanionQueueSavedData saved = CompanionQueueSavedData.get(level);
        assertEquals(1, saved.getPending().size());

        // DELAY_TICKS - 1 ticks leaves the entry exactly one tick short of due.
        tick(server, DeferredCompanionQueue.DELAY_TICKS - 1);
        assertEquals(0, saved.getPending().get(0).failures(), "not attempted before it is due");
        tick(server, 1);
        assertEquals(1, saved.getPending().get(0).failures(), "attempted once due");

        // Restart: the live queue is gone, the saved entry is restored and due at once.
        DeferredCompanionQueue.clear();
        DeferredCompanionQueue.onServerStarted(server);
        // One tick is enough because restored entries are due at once, with no delay or backoff.
        tick(server, 1);
        assertEquals(2, saved.getPending().get(0).failures());

        // This is far more ticks than RETRY_BACKOFF_TICKS × MAX_FAILURES, so the drop does not
        // hinge on the exact retry spacing.
        tick(server, DeferredCompanionQueue.RETRY_BACKOFF_TICKS * DeferredCompanionQueue.MAX_FAILURES * 3);
        assertTrue(saved.getPending().isEmpty(), "dropped after " + DeferredCompanionQueue.MAX_FAILURES + " failures");
    }

    private static void tick(MinecraftServer server, int ticks) {
        for (int i = 0; i < ticks; i++) {
            // The level advances before the queue runs, so each loop step is one game tick.
            server.overworld().tick();
            DeferredCompanionQueue.tick(server);
        }
    }
}
