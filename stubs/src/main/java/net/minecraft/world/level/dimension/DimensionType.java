// Stand-in for Minecraft's DimensionType: the properties of a dimension the mod reads. Holds only what Railways Untold calls.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean bedWorks, boolean hasSkyLight, int minY, int height) {
    public static final DimensionType OVERWORLD = new DimensionType(true, true, -64, 384);
}
