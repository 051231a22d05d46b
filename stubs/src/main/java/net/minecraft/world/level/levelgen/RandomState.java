// Stand-in for Minecraft's RandomState: the seeded noise state handed to the generator's look-ahead calls.
// The stand-in terrain computes from the generator's own seed, so this carries the climate sampler only.
// Holds only what Railways Untold calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public final class RandomState {
    private final long seed;
    private final Climate.Sampler sampler = new Climate.Sampler();

    public RandomState(long seed) {
        this.seed = seed;
    }

    public Climate.Sampler sampler() { return sampler; }

    public long seed() { return seed; }
}
