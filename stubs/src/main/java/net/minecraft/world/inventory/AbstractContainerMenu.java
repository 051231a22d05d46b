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
}
