// Stand-in for Minecraft's Abilities. Holds only what Railways Untold calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean instabuild;
}
