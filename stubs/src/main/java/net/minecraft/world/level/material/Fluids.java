// Stand-in for Minecraft's Fluids. Holds only what Railways Untold calls.
package net.minecraft.world.level.material;

/**
 * Unlike Minecraft, there are no flowing water or lava fluids here.
 */
public final class Fluids {
    public static final Fluid EMPTY = new Fluid("empty", true);
    public static final Fluid WATER = new Fluid("water", false);
    public static final Fluid LAVA = new Fluid("lava", false);

    private Fluids() {}
}
