// Stand-in for Create's WhistleBlock: the steam whistle, a sound source on trains. Holds only what Railways
// Untold calls.
package com.simibubi.create.content.decoration.steamWhistle;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class WhistleBlock extends Block {
    public WhistleBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
