// Stand-in for Minecraft's player Inventory: 36 main slots, 4 armour slots and the offhand. Holds only what Railways Untold calls.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final Player player;
    private final ItemStack[] items = new ItemStack[41];
    /** The offhand slot; the hotbar is slots 0-8 and the selected one is the main hand. */
    public static final int SLOT_OFFHAND = 40;
    public int selected;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getContainerSize() { return items.length; }

    /**
     * A slot of 41 or more throws here; Minecraft's Inventory returns EMPTY.
     */
    public ItemStack getItem(int slot) { return items[slot]; }

    public void setItem(int slot, ItemStack stack) { items[slot] = stack; }

}
