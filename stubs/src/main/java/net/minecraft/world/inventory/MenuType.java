// Stand-in for Minecraft's MenuType. Holds only what Railways Untold calls.
package net.minecraft.world.inventory;

/**
 * Bare unregistered instances without factories, unlike Minecraft's registered menu types.
 */
public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<AnvilMenu> ANVIL = new MenuType<>();
    public static final MenuType<CraftingMenu> CRAFTING = new MenuType<>();
    public static final MenuType<StonecutterMenu> STONECUTTER = new MenuType<>();
    public static final MenuType<GrindstoneMenu> GRINDSTONE = new MenuType<>();
    public static final MenuType<CartographyTableMenu> CARTOGRAPHY_TABLE = new MenuType<>();
    public static final MenuType<SmithingMenu> SMITHING = new MenuType<>();
    public static final MenuType<LoomMenu> LOOM = new MenuType<>();
}
