// Stand-in for Minecraft's RandomSource: a seeded random. Holds only what Railways Untold calls.
package net.minecraft.util;

import java.util.Random;

/**
 * Wraps java.util.Random; the unseeded form seeds from System.nanoTime, whereas Minecraft uses its
 * own unique-seed generator.
 */
public interface RandomSource {
    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override public int nextInt(int bound) { return random.nextInt(bound); }
            @Override public int nextInt() { return random.nextInt(); }
            @Override public long nextLong() { return random.nextLong(); }
            @Override public float nextFloat() { return random.nextFloat(); }
            @Override public double nextDouble() { return random.nextDouble(); }
            @Override public boolean nextBoolean() { return random.nextBoolean(); }
        };
    }

    static RandomSource create() {
        return create(System.nanoTime());
    }

    int nextInt(int bound);

    int nextInt();

    long nextLong();

    float nextFloat();

    double nextDouble();

    boolean nextBoolean();
}
