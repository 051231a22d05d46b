// Stand-in for Minecraft's BuiltInRegistries. Holds only what Railways Untold calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, new ResourceLocation("air"));
    public static final Registry<net.minecraft.world.item.Item> ITEM = new Registry<>(Registries.ITEM, new ResourceLocation("air"));

    public static final Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<net.minecraft.world.inventory.MenuType<?>> MENU = new Registry<>(Registries.MENU, null);

    static {
        Blocks.bootstrap();
        net.minecraft.world.item.Items.bootstrap();
        com.simibubi.create.Create.init(); // Create is installed: its blocks join the registry (Create stand-in)
    }

    private BuiltInRegistries() {}
}
