// Stand-in for Minecraft's ChunkGeneratorStructureState: the level seed with the structure sets and their placements.
// Holds only what Railways Untold calls.
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public class ChunkGeneratorStructureState {
    private final long levelSeed;
    private final List<Holder<StructureSet>> structureSets;

    public ChunkGeneratorStructureState(long levelSeed, List<Holder<StructureSet>> structureSets) {
        this.levelSeed = levelSeed;
        this.structureSets = List.copyOf(structureSets);
    }

    public long getLevelSeed() { return levelSeed; }

    public List<Holder<StructureSet>> possibleStructureSets() { return structureSets; }

}
