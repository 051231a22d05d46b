// Stand-in for Minecraft's BlockTags: the block tags the mod reads (membership is bound in Blocks). Holds only what Railways Untold calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> ANVIL = create("anvil");
    public static final TagKey<Block> BEDS = create("beds");
    public static final TagKey<Block> CORALS = create("corals");
    public static final TagKey<Block> CORAL_BLOCKS = create("coral_blocks");
    public static final TagKey<Block> CROPS = create("crops");
    public static final TagKey<Block> DIRT = create("dirt");
    public static final TagKey<Block> FENCES = create("fences");
    public static final TagKey<Block> FLOWERS = create("flowers");
    public static final TagKey<Block> ICE = create("ice");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> NYLIUM = create("nylium");
    public static final TagKey<Block> PLANKS = create("planks");
    public static final TagKey<Block> REPLACEABLE_BY_TREES = create("replaceable_by_trees");
    public static final TagKey<Block> SAND = create("sand");
    public static final TagKey<Block> SAPLINGS = create("saplings");
    public static final TagKey<Block> SLABS = create("slabs");
    public static final TagKey<Block> SMALL_FLOWERS = create("small_flowers");
    public static final TagKey<Block> SNOW = create("snow");
    public static final TagKey<Block> TALL_FLOWERS = create("tall_flowers");
    public static final TagKey<Block> WALL_CORALS = create("wall_corals");
    public static final TagKey<Block> WART_BLOCKS = create("wart_blocks");
    public static final TagKey<Block> WOODEN_FENCES = create("wooden_fences");
    public static final TagKey<Block> WOODEN_SLABS = create("wooden_slabs");

    private BlockTags() {}

    private static TagKey<Block> create(String name) {
        return TagKey.create(Registries.BLOCK, new ResourceLocation(name));
    }
}
