// Stand-in for Minecraft's BellBlock (a kind of block the mod tells apart). Holds only what Railways Untold calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BellBlock extends Block {
    public BellBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
