// Stand-in for Minecraft's FenceBlock (a kind of block the mod tells apart). Holds only what Railways Untold calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class FenceBlock extends Block {
    public FenceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
