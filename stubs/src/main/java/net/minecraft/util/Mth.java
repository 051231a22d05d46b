// Stand-in for Minecraft's Mth: math helpers. Holds only what Railways Untold calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int floor(double v) { return (int) Math.floor(v); }

    public static int floor(float v) { return (int) Math.floor(v); }

    public static int ceil(double v) { return (int) Math.ceil(v); }

    public static float sin(float v) { return (float) Math.sin(v); }

    public static float cos(float v) { return (float) Math.cos(v); }

    public static float abs(float v) { return Math.abs(v); }

    public static int abs(int v) { return Math.abs(v); }

    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static double lerp(double t, double a, double b) { return a + t * (b - a); }

    public static float randomBetween(RandomSource random, float min, float max) {
        return random.nextFloat() * (max - min) + min;
    }

    public static int randomBetweenInclusive(RandomSource random, int min, int max) {
        return random.nextInt(max - min + 1) + min;
    }
}
