// Stand-in for Minecraft's RandomState: the seeded noise state handed to the generator's look-ahead calls.
// The stand-in terrain computes from the generator's own seed, so this carries the seed only.
// Holds only what Railways Untold calls.
package net.minecraft.world.level.levelgen;

public final class RandomState {
    private final long seed;

    public RandomState(long seed) {
        this.seed = seed;
    }

    public long seed() { return seed; }
}
