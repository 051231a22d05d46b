// Stand-in for Minecraft's ChunkStatus: how far a chunk is generated. Chunks here are generated whole, so a
// loaded chunk is FULL. Holds only what Railways Untold calls.
package net.minecraft.world.level.chunk;

public final class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty", 0);
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts", 1);
    public static final ChunkStatus NOISE = new ChunkStatus("noise", 2);
    public static final ChunkStatus SURFACE = new ChunkStatus("surface", 3);
    public static final ChunkStatus FEATURES = new ChunkStatus("features", 4);
    public static final ChunkStatus FULL = new ChunkStatus("full", 5);

    private final String name;
    private final int index;

    private ChunkStatus(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public boolean isOrAfter(ChunkStatus other) { return index >= other.index; }

    @Override
    public String toString() { return name; }
}
