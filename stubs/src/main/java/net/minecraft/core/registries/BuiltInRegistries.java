// Stand-in for Minecraft's BuiltInRegistries. Holds only what Railways Untold calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, new ResourceLocation("air"));

    static {
        Blocks.bootstrap();
    }

    private BuiltInRegistries() {}
}
