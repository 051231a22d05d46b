// Stand-in for Minecraft's BedPart. Holds only what Railways Untold calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum BedPart implements StringRepresentable {
    HEAD("head"), FOOT("foot");

    private final String name;

    BedPart(String name) { this.name = name; }

    @Override
    public String getSerializedName() { return name; }
}
