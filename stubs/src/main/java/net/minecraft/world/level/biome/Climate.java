// Stand-in for Minecraft's Climate: the sampler handed to BiomeSource.getNoiseBiome. The stand-in terrain reads its
// biomes from its own seeded heights, so the sampler only carries the generator. Holds only what Railways Untold calls.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {}

    public static final class Sampler {
        public Sampler() {}
    }
}
