// Stand-in for Minecraft's player Inventory. Holds only what Railways Untold calls.
package net.minecraft.world.entity.player;

public class Inventory {
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }
}
