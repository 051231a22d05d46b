// Stand-in for Minecraft's StructurePiece: one part of a structure (a path, a house) with its box and the blocks
// it lays, placed chunk by chunk as chunks generate. Holds only what Railways Untold calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class StructurePiece {
    private final String name;
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    private BoundingBox boundingBox;

    public StructurePiece(String name) {
        this.name = name;
    }

    /** Adds a block the piece lays, growing its box. */
    public void addBlock(BlockPos pos, BlockState state) {
        blocks.put(pos, state);
        BoundingBox b = new BoundingBox(pos);
        boundingBox = boundingBox == null ? b : boundingBox.encapsulate(b);
    }

    public BoundingBox getBoundingBox() { return boundingBox; }

    /** Lays the piece's blocks that fall in the chunk. */
    public void placeInChunk(ChunkAccess chunk) {
        int minX = chunk.getPos().getMinBlockX(), minZ = chunk.getPos().getMinBlockZ();
        if (!boundingBox.intersects(minX, minZ, minX + 15, minZ + 15)) return;
        blocks.forEach((pos, state) -> {
            if (pos.getX() >> 4 == chunk.getPos().x && pos.getZ() >> 4 == chunk.getPos().z) chunk.setBlockState(pos, state, false);
        });
    }

    @Override
    public String toString() { return name + " " + boundingBox; }
}
