// Stand-in for Fabric API's ServerChunkEvents. Holds only what Railways Untold calls.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/** Chunks loaded into a server level, fired by the level. */
public final class ServerChunkEvents {
    public static final Event<Load> CHUNK_LOAD = EventFactory.createArrayBacked(Load.class,
            listeners -> (level, chunk) -> {
                for (Load listener : listeners) listener.onChunkLoad(level, chunk);
            });

    static {
        ServerLevel.CHUNK_LOAD_HOOKS.add((level, chunk) -> CHUNK_LOAD.invoker().onChunkLoad(level, chunk));
    }

    private ServerChunkEvents() {}

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(ServerLevel level, LevelChunk chunk);
    }
}
