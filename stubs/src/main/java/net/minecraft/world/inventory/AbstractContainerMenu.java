// Stand-in for Minecraft's AbstractContainerMenu. Holds only what Railways Untold calls.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;

public abstract class AbstractContainerMenu {
    public final int containerId;
    @Nullable
    private final MenuType<?> menuType;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }

    /** Moves the stack in the slot elsewhere on shift-click; menus without slots move nothing. */
    public net.minecraft.world.item.ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index) {
        return net.minecraft.world.item.ItemStack.EMPTY;
    }

    /** Whether the player may keep the menu open. */
    public boolean stillValid(net.minecraft.world.entity.player.Player player) { return true; }
}
