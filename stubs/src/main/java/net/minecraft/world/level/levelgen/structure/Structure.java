// Stand-in for Minecraft's Structure: a kind of structure, the biomes it may start in, and how its pieces are
// laid out from a start chunk. Holds only what Railways Untold calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;

public abstract class Structure {
    private final TagKey<Biome> biomes;

    protected Structure(TagKey<Biome> biomes) {
        this.biomes = biomes;
    }

    /** The biomes (a tag) the structure may start in. */
    public TagKey<Biome> biomes() { return biomes; }

    /** The pieces laid from the start chunk, computed from the seed and terrain alone. */
    public abstract List<StructurePiece> layOut(ChunkGenerator generator, ChunkPos startChunk);

    /** The structure started in the chunk, or INVALID_START where the biome does not allow it. */
    public StructureStart generate(ChunkGenerator generator, ChunkPos startChunk) {
        int x = startChunk.getMiddleBlockX(), z = startChunk.getMiddleBlockZ();
        if (!generator.getBiomeAt(x, z).is(biomes)) return StructureStart.INVALID_START;
        List<StructurePiece> pieces = layOut(generator, startChunk);
        return pieces.isEmpty() ? StructureStart.INVALID_START : new StructureStart(this, startChunk, pieces);
    }
}
