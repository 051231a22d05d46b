package com.prilevik.railwaysuntold.worldgen.placement;

import com.prilevik.railwaysuntold.ServerTickHandler;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Resumes heads that wait for chunks: when a chunk loads, the level's orchestrator hears of it on
 * the next server tick (not inside the load itself), and a head with nothing left to wait for
 * expands at once.
 */
public final class ChunkLoadTrackExpander {

    private ChunkLoadTrackExpander() {
    }

    public static void registerFabric() {
        ServerChunkEvents.CHUNK_LOAD.register(ChunkLoadTrackExpander::onChunkLoad);
    }

    static void onChunkLoad(ServerLevel level, LevelChunk chunk) {
        TrackExpansionOrchestrator orchestrator = TrackPlacerRegistry.get(level);
        if (orchestrator == null) return;
        ChunkPos pos = chunk.getPos();
        if (!orchestrator.isAwaited(pos)) return;
        ServerTickHandler.scheduleDelayed(() -> orchestrator.onChunkLoaded(pos), 1);
    }
}
