/*
 * Runs the mod's datapack loaders against the mod's own datapack plus a temporary pack that each
 * test fills with extra JSON files. Each loader is reloaded synchronously through a barrier that
 * completes at once, and its definitions and load errors are checked afterwards. One test shows
 * that bad station, train or event files are recorded as errors while the valid ones still load.
 * The other shows how biome settings resolve for a biome, whether it is named directly, matched by
 * tag, or falls back to the defaults.
 */
package com.prilevik.railwaysuntold.datapack;

import static org.junit.jupiter.api.Assertions.*;

import com.simibubi.create.AllBlocks;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.world.level.biome.Biome;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatapackLoadersTest {

    /**
     * JUnit gives each test its own empty directory, so the files written in one test are not seen
     * by the other.
     */
    @TempDir
    Path extraPack;

    @BeforeAll
    static void createBlocks() {
        // Create's blocks are registered once for the class before any test runs.
        AllBlocks.register();
    }

    /** The mod's own datapack: the folder holding data/railwaysuntold on the class path. */
    static Path modPack() throws URISyntaxException {
        // The class path resource sits at <root>/data/railwaysuntold, so two getParent calls give
        // <root>, which is the pack root that MultiPackResourceManager expects.
        return Path.of(DatapackLoadersTest.class.getResource("/data/railwaysuntold").toURI()).getParent().getParent();
    }

    private void write(String path, String content) throws IOException {
        // Files go under data/ of the temporary pack, so "test/station_definitions/broken.json"
        // becomes the namespace "test" with the path station_definitions/broken.json.
        Path file = extraPack.resolve("data").resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    /**
     * The barrier hands back each value already completed, and both executors run tasks on the
     * calling thread. As a result, preparation and apply finish before join returns.
     */
    private static void reload(PreparableReloadListener listener, ResourceManager manager) {
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T value) {
                return CompletableFuture.completedFuture(value);
            }
        };
        listener.reload(barrier, manager, InactiveProfiler.INSTANCE, InactiveProfiler.INSTANCE, Runnable::run, Runnable::run)
                .join();
    }

    @Test
    void definitionsLoadFromTheModsDatapackAndABrokenFileIsReportedWithoutStoppingTheOthers() throws Exception {
        // Three bad files are added next to the mod's pack: unparsable JSON, a station whose
        // structure does not exist, and a train definition that points at the station's structure.
        write("test/station_definitions/broken.json", "{ not json");
        write("test/station_definitions/missing_structure.json", "{\"structure\": \"test:structure/none.nbt\"}");
        write("test/train_definitions/a_station_as_train.json",
                "{\"structure\": \"railwaysuntold:structure/starting_station.nbt\"}");
        ResourceManager manager = new MultiPackResourceManager(PackType.SERVER_DATA, List.of(modPack(), extraPack));

        reload(StationDefinitionLoader.INSTANCE, manager);
        reload(TrainDefinitionLoader.INSTANCE, manager);
        reload(EventDefinitionLoader.INSTANCE, manager);
        reload(BiomeSettingsLoader.INSTANCE, manager);

        ResourceLocation station = new ResourceLocation("railwaysuntold", "starting_station");
        // Neither bad station file loads, so the starting station is the only key and both
        // failures appear among the load errors.
        assertEquals(List.of(station), List.copyOf(StationDefinitionLoader.INSTANCE.getDefinitions().keySet()));
        assertEquals(2, StationDefinitionLoader.INSTANCE.getLoadErrors().size());
        assertEquals(21, StationDefinitionLoader.INSTANCE.getDefinitions().get(station).validation().trackLength());

        assertEquals(List.of(new ResourceLocation("railwaysuntold", "starting_train")),
                List.copyOf(TrainDefinitionLoader.INSTANCE.getDefinitions().keySet()));
        // The train error names the offending file, and the mod's own starting train still loads
        // with one carriage.
        assertTrue(TrainDefinitionLoader.INSTANCE.getLoadErrors().get(0).contains("a_station_as_train"));
        assertEquals(1, TrainDefinitionLoader.INSTANCE.getDefinitions().values().iterator().next().train().carriages.size());

        assertTrue(EventDefinitionLoader.INSTANCE.getDefinitions()
                .containsKey(new ResourceLocation("railwaysuntold", "track_workers")));
        assertTrue(EventDefinitionLoader.INSTANCE.getLoadErrors().isEmpty());
        assertEquals(1, BiomeSettingsLoader.INSTANCE.getDefinitions().size());
    }

    /**
     * Builds a biome holder with the given id and tag ids. The Biome value is the same placeholder
     * for every id, since resolution depends only on the key and the tags.
     */
    private static Holder<Biome> biome(String id, String... tags) {
        return new Holder<>() {
            @Override
            public Biome value() {
                return new Biome(0.5f);
            }

            @Override
            public Optional<ResourceKey<Biome>> unwrapKey() {
                return Optional.of(ResourceKey.create(Registries.BIOME, new ResourceLocation(id)));
            }

            @Override
            public Stream<TagKey<Biome>> tags() {
                return Stream.of(tags).map(t -> TagKey.create(Registries.BIOME, new ResourceLocation(t)));
            }
        };
    }

    @Test
    void biomeSettingsResolvePerBiomeWithDefaults() throws Exception {
        write("test/biome_settings/desert.json",
                "{\"biomes\": [\"minecraft:desert\"], \"bridge_half_width\": 4.5,"
                        + " \"bridge_decking_nbt\": \"test:structure/sandstone_deck.nbt\"}");
        write("test/biome_settings/badlands.json",
                "{\"biomes\": [\"#minecraft:is_badlands\"], \"bridge_half_width\": 2.0, \"bridge_pillar_deck_row\": 2}");
        write("test/biome_settings/empty_list.json", "{\"biomes\": []}");
        BiomeSettingsLoader loader = BiomeSettingsLoader.INSTANCE;
        // The mod's pack is loaded together with the three files written above, and a single load
        // error is expected.
        reload(loader, new MultiPackResourceManager(PackType.SERVER_DATA, List.of(modPack(), extraPack)));
        assertEquals(1, loader.getLoadErrors().size());

        ResolvedBiomeSettings plains = loader.resolve(biome("minecraft:plains"));
        ResolvedBiomeSettings defaults = ResolvedBiomeSettings.DEFAULTS;
        assertEquals(defaults.getBridgeDeckingNbt(), plains.getBridgeDeckingNbt());
        assertEquals(defaults.getBridgeRailingNbt(), plains.getBridgeRailingNbt());
        assertEquals(defaults.getBridgePierNbt(), plains.getBridgePierNbt());
        // Plains matches no file, so it gets the default structures, a half width of 3.0 and a
        // pillar deck row of 0.
        assertEquals(3.0, plains.getBridgeHalfWidth());
        assertEquals(0, plains.getBridgePillarDeckRow());

        ResolvedBiomeSettings desert = loader.resolve(biome("minecraft:desert"));
        assertEquals(new ResourceLocation("test", "structure/sandstone_deck.nbt"), desert.getBridgeDeckingNbt());
        // Settings resolve per field: the desert file replaces the decking and the half width, and
        // the pier keeps its default.
        assertEquals(defaults.getBridgePierNbt(), desert.getBridgePierNbt());
        assertEquals(4.5, desert.getBridgeHalfWidth());

        // Eroded badlands is not named in any file, so it is matched only through the is_badlands
        // tag.
        ResolvedBiomeSettings badlands = loader.resolve(biome("minecraft:eroded_badlands", "minecraft:is_badlands"));
        assertEquals(2.0, badlands.getBridgeHalfWidth());
        assertEquals(2, badlands.getBridgePillarDeckRow());

        // Naming the biome beats naming a tag it is in
        ResolvedBiomeSettings both = loader.resolve(biome("minecraft:desert", "minecraft:is_badlands"));
        // The desert file's 4.5 wins over the tag's 2.0 because it names the biome. The pillar
        // deck row of 2 still comes from the tag match, since the desert file does not set it.
        assertEquals(4.5, both.getBridgeHalfWidth());
        assertEquals(2, both.getBridgePillarDeckRow());
    }
}
