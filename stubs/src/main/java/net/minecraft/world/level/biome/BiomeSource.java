// Stand-in for Minecraft's BiomeSource: the biome at a quart position (x/4, y/4, z/4), read from the seeded terrain.
// Holds only what Railways Untold calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class BiomeSource {
    private final ChunkGenerator generator;

    public BiomeSource(ChunkGenerator generator) {
        this.generator = generator;
    }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return generator.getBiomeAt(quartX << 2, quartZ << 2);
    }
}
