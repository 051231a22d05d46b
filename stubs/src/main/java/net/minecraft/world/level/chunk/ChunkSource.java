// Stand-in for Minecraft's ChunkSource: a level's chunks, loaded on request. Holds only what Railways Untold calls.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

public abstract class ChunkSource {
    /** The chunk if it is loaded, without loading it. */
    @Nullable
    public abstract LevelChunk getChunkNow(int x, int z);

    /** The chunk, generated and loaded first when load is true; null when not loaded and load is false. */
    @Nullable
    public abstract LevelChunk getChunk(int x, int z, boolean load);

    public boolean hasChunk(int x, int z) { return getChunkNow(x, z) != null; }

    public abstract int getLoadedChunksCount();
}
