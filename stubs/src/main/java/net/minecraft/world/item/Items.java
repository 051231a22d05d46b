// Stand-in for Minecraft's Items: the vanilla items the mod names, registered in BuiltInRegistries.ITEM. Holds only what Railways Untold calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = Registry.register(BuiltInRegistries.ITEM, new ResourceLocation("air"), new Item(new Item.Properties()));
    /** Block items the mod looks up by id (Immersive Railroading's default rail bed and bed fill). */
    public static final Item GRAVEL = Registry.register(BuiltInRegistries.ITEM, new ResourceLocation("gravel"),
            new BlockItem(net.minecraft.world.level.block.Blocks.GRAVEL, new Item.Properties()));
    public static final Item COBBLESTONE = Registry.register(BuiltInRegistries.ITEM, new ResourceLocation("cobblestone"),
            new BlockItem(net.minecraft.world.level.block.Blocks.COBBLESTONE, new Item.Properties()));

    private Items() {}

    /** Loads this class, registering its items (BuiltInRegistries calls it once). */
    public static void bootstrap() {}
}
