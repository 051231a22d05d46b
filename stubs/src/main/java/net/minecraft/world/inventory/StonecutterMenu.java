// Stand-in for Minecraft's StonecutterMenu: the workstation menu at the access's block. Holds only what Railways Untold calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class StonecutterMenu extends AbstractContainerMenu {
    protected final ContainerLevelAccess access;

    public StonecutterMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.STONECUTTER, containerId);
        this.access = access;
    }
}
