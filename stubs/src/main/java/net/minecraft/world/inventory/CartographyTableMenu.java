// Stand-in for Minecraft's CartographyTableMenu: the workstation menu at the access's block. Holds only what Railways Untold calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class CartographyTableMenu extends AbstractContainerMenu {
    protected final ContainerLevelAccess access;

    public CartographyTableMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.CARTOGRAPHY_TABLE, containerId);
        this.access = access;
    }
}
