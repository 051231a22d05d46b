// Stand-in for Minecraft's FallingBlock (sand, gravel). Nothing falls here. Holds only what Railways Untold calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class FallingBlock extends Block {
    public FallingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
