// Stand-in for Minecraft's Mth: math helpers. Holds only what Railways Untold calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int floor(double v) { return (int) Math.floor(v); }

    public static int floor(float v) { return (int) Math.floor(v); }

    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

}
