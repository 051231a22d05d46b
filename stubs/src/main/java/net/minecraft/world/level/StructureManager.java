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
        for (StructureStart s : generator.getStartsReaching(chunkPos)) {
            if (filter.test(s.getStructure())) out.add(s);
        }
        return out;
    }

    /** The structure's start whose bounding box holds the position, or INVALID_START. */
    public StructureStart getStructureAt(BlockPos pos, Structure structure) {
        for (StructureStart s : startsForStructure(new ChunkPos(pos), st -> st == structure)) {
            if (s.getBoundingBox().isInside(pos)) return s;
        }
        return StructureStart.INVALID_START;
    }

    /** The start of a structure passing the filter with a piece whose box holds the position, or INVALID_START. */
    public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Structure> filter) {
        for (StructureStart s : startsForStructure(new ChunkPos(pos), filter)) {
            for (StructurePiece piece : s.getPieces()) {
                if (piece.getBoundingBox().isInside(pos)) return s;
            }
        }
        return StructureStart.INVALID_START;
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) {
        return getStructureWithPieceAt(pos, s -> s == structure);
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) {
        return getStructureWithPieceAt(pos, s -> VanillaRegistries.STRUCTURES.isInTag(tag, s));
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, ResourceKey<Structure> key) {
        return getStructureWithPieceAt(pos, s -> VanillaRegistries.STRUCTURES.getResourceKey(s).map(key::equals).orElse(false));
    }

    public boolean hasAnyStructureAt(BlockPos pos) {
        for (StructureStart s : startsForStructure(new ChunkPos(pos), st -> true)) {
            if (s.getBoundingBox().isInside(pos)) return true;
        }
        return false;
    }
}
