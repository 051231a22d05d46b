// Stand-in for Minecraft's ServerChunkCache: a server level's loaded chunks, each read back from the level's chunk
// folder when it was saved there, else generated from the level's ChunkGenerator when first requested; saving writes
// the changed chunks there as gzip NBT, one file per chunk. Loading runs ServerLevel's chunk hooks (the loader's
// stand-in fires Fabric's chunk events from them).
// Holds only what Railways Untold calls.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.slf4j.Logger;

import com.mojang.logging.LogUtils;

import net.minecraft.nbt.NbtIo;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class ServerChunkCache extends ChunkSource {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final ServerLevel level;
    /** Where the level's chunks are saved (c.X.Z.nbt); null keeps them in memory only. */
    @Nullable
    private final Path folder;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final Map<Long, LevelChunk> loaded = new ConcurrentHashMap<>();
    /** Chunks unloaded, kept as they were so that loading them again does not generate them anew. */
    private final Map<Long, LevelChunk> unloadedKeep = new ConcurrentHashMap<>();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, @Nullable Path folder) {
        this.level = level;
        this.folder = folder;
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
                if (chunk == null) chunk = read(new ChunkPos(x, z));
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

    private Path file(ChunkPos pos) { return folder.resolve("c." + pos.x + "." + pos.z + ".nbt"); }

    /** The chunk as it was saved, with the structure starts and references its place has in the seed; null when never saved. */
    @Nullable
    private LevelChunk read(ChunkPos pos) {
        if (folder == null || !Files.exists(file(pos))) return null;
        LevelChunk chunk = new LevelChunk(level, pos);
        try {
            chunk.read(NbtIo.readCompressed(file(pos).toFile()));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read chunk " + file(pos), e);
        }
        StructureStart own = generator.getStructureStart(pos);
        if (own.isValid()) chunk.setStartForStructure(own.getStructure(), own);
        for (StructureStart start : generator.getStartsReaching(pos)) {
            chunk.addReferenceForStructure(start.getStructure(), start.getChunkPos().toLong());
        }
        return chunk;
    }

    /** Writes every chunk changed since it was generated or last saved, loaded or kept after unloading. */
    public synchronized void save() {
        if (folder == null) return;
        int written = 0;
        try {
            Files.createDirectories(folder);
            for (Map<Long, LevelChunk> chunks : java.util.List.of(loaded, unloadedKeep)) {
                for (LevelChunk chunk : chunks.values()) {
                    if (!chunk.isUnsaved()) continue;
                    chunk.setUnsaved(false);
                    NbtIo.writeCompressed(chunk.write(), file(chunk.getPos()).toFile());
                    written++;
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save chunks to " + folder, e);
        }
        if (written > 0) LOGGER.debug("Saved {} chunks of {} to {}", written, level.dimension().location(), folder);
    }

    @Override
    public int getLoadedChunksCount() { return loaded.size(); }

    public java.util.Collection<LevelChunk> getLoadedChunks() { return loaded.values(); }
}
