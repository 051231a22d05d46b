// Stand-in for Minecraft's NoteBlock (a kind of block the mod tells apart). Holds only what Railways Untold calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class NoteBlock extends Block {
    public NoteBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
