// Stand-in for Minecraft's LevelAccessor: a level that blocks can be read from and written to. Holds only what Railways Untold calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelAccessor extends BlockGetter {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    int getHeight(Heightmap.Types type, int x, int z);

    boolean isClientSide();

    long getSeed();
}
