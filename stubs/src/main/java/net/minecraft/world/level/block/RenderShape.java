// Stand-in for Minecraft's RenderShape. Holds only what Railways Untold calls.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE, ENTITYBLOCK_ANIMATED, MODEL
}
