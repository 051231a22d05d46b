// Stand-in for Minecraft's StringRepresentable. Holds only what Railways Untold calls.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
