// Stand-in for Minecraft's InteractionHand. Holds only what Railways Untold calls.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
