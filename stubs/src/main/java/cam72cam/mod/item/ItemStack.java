// Stand-in for UMC's ItemStack. Holds only what Railways Untold (and the IR stand-in) calls.
package cam72cam.mod.item;

import javax.annotation.Nullable;

/** UMC's item stack: a Minecraft stack, or a stack of one of a UMC mod's own items. */
public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(net.minecraft.world.item.ItemStack.EMPTY);

    /** The Minecraft stack this wraps (empty for a stack of a UMC mod's own item). */
    public final net.minecraft.world.item.ItemStack internal;
    @Nullable
    private final CustomItem customItem;
    private final int count;

    public ItemStack(net.minecraft.world.item.ItemStack internal) {
        this.internal = internal;
        this.customItem = null;
        this.count = internal.getCount();
    }

    public ItemStack(CustomItem item, int count) {
        this.internal = net.minecraft.world.item.ItemStack.EMPTY;
        this.customItem = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return customItem == null ? internal.isEmpty() : count <= 0;
    }

    @Override
    public String toString() {
        return customItem == null ? internal.toString() : count + " " + customItem.getRegistryName();
    }
}
