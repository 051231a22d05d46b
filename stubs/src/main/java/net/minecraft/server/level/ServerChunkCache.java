// Stand-in for Minecraft's ServerChunkCache: a server level's loaded chunks, each generated from the level's
// ChunkGenerator when first requested; loading runs ServerLevel's chunk hooks (the loader's stand-in fires Fabric's chunk events from them).
// Holds only what Railways Untold calls.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache extends ChunkSource {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final Map<Long, LevelChunk> loaded = new ConcurrentHashMap<>();
    /** Chunks unloaded, kept as they were so that loading them again does not generate them anew. */
    private final Map<Long, LevelChunk> unloadedKeep = new ConcurrentHashMap<>();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
        this.randomState = new RandomState(generator.getSeed());
    }

    public ChunkGenerator getGenerator() { return generator; }

    public RandomState randomState() { return randomState; }

    public ChunkGeneratorStructureState getGeneratorState() { return generator.getStructureState(); }

    @Override
    @Nullable
    public LevelChunk getChunkNow(int x, int z) { return loaded.get(ChunkPos.asLong(x, z)); }

    @Override
    @Nullable
    public LevelChunk getChunk(int x, int z, boolean load) {
        LevelChunk chunk = loaded.get(ChunkPos.asLong(x, z));
        if (chunk != null || !load) return chunk;
        boolean created = false;
        synchronized (this) {
            chunk = loaded.get(ChunkPos.asLong(x, z));
            if (chunk == null) {
                chunk = unloadedKeep.remove(ChunkPos.asLong(x, z));
                if (chunk == null) {
                    chunk = new LevelChunk(level, new ChunkPos(x, z));
                    generator.fillChunk(chunk);
                }
                loaded.put(ChunkPos.asLong(x, z), chunk);
                created = true;
            }
        }
        if (created) {
            LevelChunk loadedChunk = chunk;
            ServerLevel.CHUNK_LOAD_HOOKS.forEach(h -> h.accept(level, loadedChunk));
        }
        return chunk;
    }

    /** Unloads the chunk (firing the unload event); its blocks are kept as they were for when it loads again. */
    public void unload(int x, int z) {
        LevelChunk chunk = loaded.get(ChunkPos.asLong(x, z));
        if (chunk == null) return;
        ServerLevel.CHUNK_UNLOAD_HOOKS.forEach(h -> h.accept(level, chunk));
        loaded.remove(ChunkPos.asLong(x, z));
        unloadedKeep.put(ChunkPos.asLong(x, z), chunk);
    }

    @Override
    public int getLoadedChunksCount() { return loaded.size(); }

    public java.util.Collection<LevelChunk> getLoadedChunks() { return loaded.values(); }
}
