// Stand-in for Minecraft's AnvilMenu: on taking a result it runs its access's callback, where the anvil is damaged.
// Holds only what Railways Untold calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class AnvilMenu extends AbstractContainerMenu {
    protected final ContainerLevelAccess access;

    public AnvilMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.ANVIL, containerId);
        this.access = access;
    }

    /** Taking the repaired item: the real menu damages the anvil through the access here. */
    public void onTake() {
        access.execute((level, pos) -> {});
    }
}
