// Stand-in for Minecraft's RandomSpreadStructurePlacement: one possible start chunk per spacing x spacing region,
// at a seeded offset below spacing - separation (vanilla's formula). Holds only what Railways Untold calls.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Random;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;
    private final int salt;

    public RandomSpreadStructurePlacement(int spacing, int separation, int salt) {
        this.spacing = spacing;
        this.separation = separation;
        this.salt = salt;
    }

    public int spacing() { return spacing; }

    public int separation() { return separation; }

    /** The start chunk of the region holding chunk (x, z). */
    public ChunkPos getPotentialStructureChunk(long seed, int x, int z) {
        int regionX = Math.floorDiv(x, spacing), regionZ = Math.floorDiv(z, spacing);
        Random random = new Random(regionX * 341873128712L + regionZ * 132897987541L + seed + salt);
        int range = spacing - separation;
        return new ChunkPos(regionX * spacing + random.nextInt(range), regionZ * spacing + random.nextInt(range));
    }

    @Override
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        ChunkPos p = getPotentialStructureChunk(state.getLevelSeed(), chunkX, chunkZ);
        return p.x == chunkX && p.z == chunkZ;
    }
}
