// Stand-in for Minecraft's Blocks: the vanilla blocks the mod names, registered in BuiltInRegistries.BLOCK.
// Holds only what Railways Untold calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().air()));
    public static final Block ANVIL = register("anvil", new AnvilBlock(BlockBehaviour.Properties.of()));
    public static final Block CHIPPED_ANVIL = register("chipped_anvil", new AnvilBlock(BlockBehaviour.Properties.of()));
    public static final Block DAMAGED_ANVIL = register("damaged_anvil", new AnvilBlock(BlockBehaviour.Properties.of()));

    static {
        BuiltInRegistries.BLOCK.bindTag(BlockTags.ANVIL, ANVIL, CHIPPED_ANVIL, DAMAGED_ANVIL);
    }

    private Blocks() {}

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, new ResourceLocation(id), block);
    }

    /** Loads this class, registering its blocks (BuiltInRegistries calls it once). */
    public static void bootstrap() {}
}
