package com.prilevik.railwaysuntold.worldgen.planner.noise;

import net.minecraft.core.BlockPos;

/**
 * Diagnostic record of handing a finished coarse route back to its head on the server
 * thread: whether it was attached or dropped as stale (a newer request superseded it).
 * Written into soak anomaly bundles as {@code route.replay}.
 */
public record ReplayRecord(long generation, long currentGeneration, BlockPos headPosition,
                           boolean attached, String reason, long queueWaitMs) {

    public String serialize() {
        return "generation=" + generation + '\n'
            + "currentGeneration=" + currentGeneration + '\n'
            + "headPosition=" + headPosition.toShortString() + '\n'
            + "attached=" + attached + '\n'
            + "reason=" + reason + '\n'
            + "queueWaitMs=" + queueWaitMs + '\n';
    }
}
