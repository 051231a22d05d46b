// Stand-in for Minecraft's StructureManager: the structures of a server level, answered from its generator's
// seeded placements (the same starts the chunks were generated with). Holds only what Railways Untold calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final ChunkGenerator generator;

    public StructureManager(ChunkGenerator generator) {
        this.generator = generator;
    }

    /** The starts of structures (passing the filter) whose pieces reach the chunk. */
    public List<StructureStart> startsForStructure(ChunkPos chunkPos, Predicate<Structure> filter) {
        List<StructureStart> out = new ArrayList<>();
        // Asks the generator; Minecraft reads the chunk's stored structure references instead.
        for (StructureStart s : generator.getStartsReaching(chunkPos)) {
            if (filter.test(s.getStructure())) out.add(s);
        }
        return out;
    }

}
