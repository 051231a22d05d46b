// Stand-in for Minecraft's BlockTags: the block tags the mod reads (membership is bound in Blocks). Holds only what Railways Untold calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> ANVIL = create("anvil");

    private BlockTags() {}

    private static TagKey<Block> create(String name) {
        return TagKey.create(Registries.BLOCK, new ResourceLocation(name));
    }
}
