package com.prilevik.railwaysuntold.util.block;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block classes that support placement treats as "nothing solid here".
 */
public final class BlockTypeUtil {

    private BlockTypeUtil() {}

    /** Air, or any block holding a fluid (water, lava, waterlogged blocks). */
    public static boolean isAirOrLiquid(BlockState state) {
        return state.isAir() || !state.getFluidState().isEmpty();
    }

    /** Plants a support pillar may replace: leaves, flowers, saplings, crops, grass and the like. */
    public static boolean isVegetation(BlockState state) {
        return state.is(BlockTags.LEAVES)
                || state.is(BlockTags.FLOWERS)
                || state.is(BlockTags.SAPLINGS)
                || state.is(BlockTags.CROPS)
                || state.is(BlockTags.REPLACEABLE_BY_TREES);
    }
}
