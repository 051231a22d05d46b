// Stand-in for Minecraft's Unit: the single "nothing" value. Holds only what Railways Untold calls.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
