// Stand-in for Minecraft's LoomMenu: the workstation menu at the access's block. Holds only what Railways Untold calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class LoomMenu extends AbstractContainerMenu {
    protected final ContainerLevelAccess access;

    public LoomMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.LOOM, containerId);
        this.access = access;
    }
}
