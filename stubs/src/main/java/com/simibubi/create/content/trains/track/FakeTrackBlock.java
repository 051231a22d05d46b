// Stand-in for Create's FakeTrackBlock: the invisible block filling the cells a curved track passes over. It is
// no ITrackBlock: trains run on the curve, not on it. Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.track;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * This is a bare block, unlike Create's, which also carries a block entity and can be waterlogged.
 */
public class FakeTrackBlock extends Block {
    public FakeTrackBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
