// Stand-in for Minecraft's SmithingMenu: the workstation menu at the access's block. Holds only what Railways Untold calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class SmithingMenu extends AbstractContainerMenu {
    protected final ContainerLevelAccess access;

    public SmithingMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.SMITHING, containerId);
        this.access = access;
    }
}
