// Stand-in for Minecraft's Items: the vanilla items the mod names, registered in BuiltInRegistries.ITEM. Holds only what Railways Untold calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = Registry.register(BuiltInRegistries.ITEM, new ResourceLocation("air"), new Item(new Item.Properties()));

    private Items() {}

    /** Loads this class, registering its items (BuiltInRegistries calls it once). */
    public static void bootstrap() {}
}
