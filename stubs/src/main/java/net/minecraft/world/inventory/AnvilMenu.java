// Stand-in for Minecraft's AnvilMenu: taking a result and closing the menu each run their access's callback.
// Holds only what Railways Untold calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class AnvilMenu extends AbstractContainerMenu {
    protected final ContainerLevelAccess access;

    public AnvilMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.ANVIL, containerId);
        this.access = access;
    }

    /** Taking the repaired item: the real menu damages the anvil through the access here. */
    public void onTake(Player player, ItemStack stack) {
        access.execute((level, pos) -> {});
    }

    /** Closing the menu: the real one gives the inputs back through the access here. */
    public void removed(Player player) {
        access.execute((level, pos) -> {});
    }
}
