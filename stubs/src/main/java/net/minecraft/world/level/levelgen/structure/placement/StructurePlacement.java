// Stand-in for Minecraft's StructurePlacement: which chunks may start a structure of a set. Holds only what Railways Untold calls.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public abstract class StructurePlacement {
    /**
     * Abstract here, unlike Minecraft, where this method is concrete.
     */
    public abstract boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);

}
