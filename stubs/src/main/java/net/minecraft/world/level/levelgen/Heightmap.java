// Stand-in for Minecraft's Heightmap: per column of a chunk, the first free y above the top block of a kind.
// Holds only what Railways Untold calls.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    private final int[] heights = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        java.util.Arrays.fill(heights, chunk.getMinBuildHeight());
    }

    /** The first free y above the top block this heightmap counts, at local column (x, z). */
    public int getFirstAvailable(int x, int z) { return heights[x + z * 16]; }

    /** Follows a block placed at local (x, y, z); true when the height changed. */
    public boolean update(int x, int y, int z, BlockState state) {
        int h = getFirstAvailable(x, z);
        if (y <= h - 2) return false;
        if (type.isOpaque().test(state)) {
            if (y >= h) {
                heights[x + z * 16] = y + 1;
                return true;
            }
        } else if (h - 1 == y) {
            for (int yy = y - 1; yy >= chunk.getMinBuildHeight(); yy--) {
                if (type.isOpaque().test(chunk.getBlockState(x, yy, z))) {
                    heights[x + z * 16] = yy + 1;
                    return true;
                }
            }
            heights[x + z * 16] = chunk.getMinBuildHeight();
            return true;
        }
        return false;
    }

    /** Sets every column from the chunk's blocks, scanning down from the top. */
    public void prime(int topY) {
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int h = chunk.getMinBuildHeight();
                for (int y = topY; y >= chunk.getMinBuildHeight(); y--) {
                    if (type.isOpaque().test(chunk.getBlockState(x, y, z))) {
                        h = y + 1;
                        break;
                    }
                }
                heights[x + z * 16] = h;
            }
        }
    }

    public enum Types {
        WORLD_SURFACE_WG(s -> !s.isAir()),
        WORLD_SURFACE(s -> !s.isAir()),
        OCEAN_FLOOR_WG(BlockState::blocksMotion),
        OCEAN_FLOOR(BlockState::blocksMotion),
        MOTION_BLOCKING(s -> s.blocksMotion() || !s.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(s -> (s.blocksMotion() || !s.getFluidState().isEmpty()) && !s.is(BlockTags.LEAVES));

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) {
            this.opaque = opaque;
        }

        /** Which blocks this heightmap counts as its top. */
        public Predicate<BlockState> isOpaque() { return opaque; }
    }
}
