// Stand-in for Minecraft's MenuType. Holds only what Railways Untold calls.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<AnvilMenu> ANVIL = new MenuType<>();
}
