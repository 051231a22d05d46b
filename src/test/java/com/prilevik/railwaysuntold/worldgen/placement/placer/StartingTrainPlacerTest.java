/*
 * Sets up everything a Track Generator placement depends on: the common config, Create, the Create
 * track backend, station and train definitions from the mod's data pack, and the graph-ready
 * listener. It then calls placeInitialTrack at (0, 90, 0) facing east. The checks cover the track,
 * the platform, the station block, and that a few ticks produce exactly one one-carriage train
 * standing on the starting track. forgetTrains undoes the static state afterwards: it empties
 * Create's railways, re-initialises backends while create is reported as not loaded, and restores
 * the fabric.gameDir property.
 */
package com.prilevik.railwaysuntold.worldgen.placement.placer;

import static org.junit.jupiter.api.Assertions.*;

import com.prilevik.railwaysuntold.Config;
import com.prilevik.railwaysuntold.datapack.StationDefinitionLoader;
import com.prilevik.railwaysuntold.datapack.TrainDefinitionLoader;
import com.prilevik.railwaysuntold.worldgen.backend.TrackBackends;
import com.prilevik.railwaysuntold.worldgen.integration.create.CreateTrackBackend;
import com.prilevik.railwaysuntold.worldgen.train.TrackGraphReadyListener;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.station.StationBlockEntity;

import fuzs.forgeconfigapiport.api.config.v2.ForgeConfigRegistry;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.config.ModConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Placing a Track Generator: the starting track, the default station on it and the default train on it. */
class StartingTrainPlacerTest {

    @TempDir
    Path dir;

    /**
     * Read when the test instance is created, before the test overrides it, so forgetTrains can
     * put the old value back.
     */
    private final String gameDir = System.getProperty("fabric.gameDir");

    @AfterEach
    void forgetTrains() {
        Create.RAILWAYS.cleanUp();
        // Leave no active backend behind for the other tests.
        FabricLoader.getInstance().setModLoaded("create", false);
        TrackBackends.initialize(new MinecraftServer(0L, null));
        FabricLoader.getInstance().setModLoaded("create", true);
        // Clears the property if it was unset before, rather than setting it to null.
        if (gameDir == null) System.clearProperty("fabric.gameDir");
        else System.setProperty("fabric.gameDir", gameDir);
    }

    /**
     * Runs a reload listener to completion on the calling thread: the barrier completes at once,
     * both executors run tasks inline, and join() waits for the result.
     */
    private static void reload(PreparableReloadListener listener, ResourceManager manager) {
        listener.reload(new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T value) {
                return CompletableFuture.completedFuture(value);
            }
        }, manager, InactiveProfiler.INSTANCE, InactiveProfiler.INSTANCE, Runnable::run, Runnable::run).join();
    }

    @Test
    void startingTrackGetsTheDefaultStationAndTheDefaultTrain() throws Exception {
        // Points the game directory at this test's folder; forgetTrains restores it.
        System.setProperty("fabric.gameDir", dir.toString());
        ForgeConfigRegistry.INSTANCE.register("railwaysuntold", ModConfig.Type.COMMON, Config.SPEC,
                dir.resolve("config.toml").toString());
        // Create.init() is followed by cleanUp() so no railway state from earlier work in the JVM
        // remains.
        Create.init();
        Create.RAILWAYS.cleanUp();
        // The backend is registered before initialize(server), which is the call that makes it
        // active for this server.
        TrackBackends.register("create", "create", CreateTrackBackend::new);
        MinecraftServer server = new MinecraftServer(5L, dir.resolve("world"));
        TrackBackends.initialize(server);
        // The pack root lies two folders above data/railwaysuntold on the test classpath.
        Path modPack = Path.of(getClass().getResource("/data/railwaysuntold").toURI()).getParent().getParent();
        ResourceManager packs = new MultiPackResourceManager(PackType.SERVER_DATA, List.of(modPack));
        reload(StationDefinitionLoader.INSTANCE, packs);
        reload(TrainDefinitionLoader.INSTANCE, packs);
        TrackGraphReadyListener.registerFabric();

        ServerLevel level = server.overworld();
        // Chunks x -3..2 and z -2..1 cover blocks x -48..47 and z -32..31, enough for the 21-block
        // station run around the generator.
        for (int cx = -3; cx <= 2; cx++) {
            for (int cz = -2; cz <= 1; cz++) level.getChunk(cx, cz);
        }
        BlockPos generator = new BlockPos(0, 90, 0);
        StartingTrainPlacer.placeInitialTrack(level, generator, Direction.EAST);

        // Track must exist at offsets -16, 0 and 16 east of the generator.
        for (int i : new int[] {-16, 0, 16}) {
            assertTrue(TrackBackends.isTrackBlock(level.getBlockState(generator.relative(Direction.EAST, i))), "track at " + i);
        }
        // Station run (21 blocks) centred on the generator: its platform south of the track, the station block north.
        assertEquals(Blocks.STONE_BRICKS, level.getBlockState(generator.offset(0, 0, 1)).getBlock());
        // At (7, 0, 3) the block is still platform, two rows further south than the row at offset
        // (0, 0, 1).
        assertEquals(Blocks.STONE_BRICKS, level.getBlockState(generator.offset(7, 0, 3)).getBlock());
        assertInstanceOf(StationBlockEntity.class, level.getBlockEntity(generator.north()));

        // Three ticks give the graph-ready listener its chance to put the train on the track.
        for (int i = 0; i < 3; i++) server.tickServer();
        assertEquals(1, Create.RAILWAYS.trains.size());
        Train train = Create.RAILWAYS.trains.values().iterator().next();
        assertEquals(1, train.carriages.size());
        double lead = train.carriages.get(0).leadingBogey().getAnchorPosition().x;
        double trail = train.carriages.get(0).trailingBogey().getAnchorPosition().x;
        // Bogey anchors must lie within x -15.5..16.5, the span of the starting track, which runs
        // from -16 to 16 measured at block centres.
        assertTrue(lead <= 16.5 && trail >= -15.5, "train stands on the starting track: " + trail + ".." + lead);
        // A non-null station means the station block was linked into Create's track graph.
        assertNotNull(((StationBlockEntity) level.getBlockEntity(generator.north())).getStation(),
                "the station is on the graph");
    }
}
