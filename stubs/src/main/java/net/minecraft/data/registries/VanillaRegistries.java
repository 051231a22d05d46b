// Stand-in for Minecraft's VanillaRegistries: the worldgen registries of the stand-in world (its biomes with their
// tags, the plains village and the villages structure set on vanilla's 34/8 grid). Holds only what Railways Untold calls.
package net.minecraft.data.registries;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.structure.BuiltinStructureSets;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;

public final class VanillaRegistries {
    public static final Registry<Biome> BIOMES = new Registry<>(Registries.BIOME, null);
    public static final Registry<Structure> STRUCTURES = new Registry<>(Registries.STRUCTURE, null);
    public static final Registry<StructureSet> STRUCTURE_SETS = new Registry<>(Registries.STRUCTURE_SET, null);

    static {
        // Only seven biomes are registered, each with Minecraft's temperature, and each tag below
        // holds only those of them.
        Biome plains = Registry.register(BIOMES, Biomes.PLAINS.location(), new Biome(0.8f));
        Biome forest = Registry.register(BIOMES, Biomes.FOREST.location(), new Biome(0.7f));
        Biome hills = Registry.register(BIOMES, Biomes.WINDSWEPT_HILLS.location(), new Biome(0.2f));
        Biome beach = Registry.register(BIOMES, Biomes.BEACH.location(), new Biome(0.8f));
        Biome river = Registry.register(BIOMES, Biomes.RIVER.location(), new Biome(0.5f));
        Biome ocean = Registry.register(BIOMES, Biomes.OCEAN.location(), new Biome(0.5f));
        Biome deepOcean = Registry.register(BIOMES, Biomes.DEEP_OCEAN.location(), new Biome(0.5f));
        BIOMES.bindTag(BiomeTags.IS_OCEAN, ocean, deepOcean);
        BIOMES.bindTag(BiomeTags.IS_DEEP_OCEAN, deepOcean);
        BIOMES.bindTag(BiomeTags.IS_RIVER, river);
        BIOMES.bindTag(BiomeTags.IS_BEACH, beach);
        BIOMES.bindTag(BiomeTags.IS_MOUNTAIN, hills);
        BIOMES.bindTag(BiomeTags.IS_FOREST, forest);
        BIOMES.bindTag(BiomeTags.IS_OVERWORLD, plains, forest, hills, beach, river, ocean, deepOcean);
        BIOMES.bindTag(BiomeTags.HAS_VILLAGE_PLAINS, plains);

        Structure village = Registry.register(STRUCTURES, BuiltinStructures.VILLAGE_PLAINS.location(),
                new JigsawStructure(BiomeTags.HAS_VILLAGE_PLAINS));
        STRUCTURES.bindTag(StructureTags.VILLAGE, village);
        Holder<Structure> villageHolder = STRUCTURES.getHolderOrThrow(BuiltinStructures.VILLAGE_PLAINS);
        // Minecraft's villages set picks among five village types; this one holds only the plains
        // village.
        Registry.register(STRUCTURE_SETS, BuiltinStructureSets.VILLAGES.location(), new StructureSet(
                List.of(new StructureSet.StructureSelectionEntry(villageHolder, 1)),
                new RandomSpreadStructurePlacement(34, 8, 10387312)));
    }

    private VanillaRegistries() {}

    /** A server's registry access over these registries. */
    public static RegistryAccess createLookup() {
        // Minecraft's createLookup gives a HolderLookup.Provider over every built-in registry;
        // here it is a RegistryAccess over these three alone.
        return new RegistryAccess(BIOMES, STRUCTURES, STRUCTURE_SETS);
    }
}
