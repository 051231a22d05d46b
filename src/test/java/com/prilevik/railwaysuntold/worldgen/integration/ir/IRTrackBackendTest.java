/*
 * Tests that, when the config's default_tracks names Immersive Railroading and that mod is flagged
 * as loaded, the track backend layer builds straights, curves and switches as IR rail, and that an
 * expansion head restored on server start grows through IR track or waits on chunks that are not
 * loaded. Each test writes its own TOML into the temp directory, registers it and flips the loaded
 * flag through useIr. Only after that does a server's initialize call or its start events choose
 * the backend, and restore() resets both after each test. assertRail is the shared check: a track
 * block, an IR rail tile, and a sturdy block beneath.
 */
package com.prilevik.railwaysuntold.worldgen.integration.ir;

import static org.junit.jupiter.api.Assertions.*;

import cam72cam.immersiverailroading.library.TrackItems;
import cam72cam.immersiverailroading.tile.TileRail;
import cam72cam.immersiverailroading.tile.TileRailBase;
import cam72cam.mod.math.Vec3i;
import cam72cam.mod.world.World;

import com.prilevik.railwaysuntold.Config;
import com.prilevik.railwaysuntold.ModTestHost;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.util.track.SlopeValidator;
import com.prilevik.railwaysuntold.worldgen.backend.BezierConnectionResult;
import com.prilevik.railwaysuntold.worldgen.backend.NativeSwitchRequest;
import com.prilevik.railwaysuntold.worldgen.backend.NativeSwitchResult;
import com.prilevik.railwaysuntold.worldgen.backend.TrackBackendSavedData;
import com.prilevik.railwaysuntold.worldgen.backend.TrackBackends;
import com.prilevik.railwaysuntold.worldgen.head.HeadSaveData;
import com.prilevik.railwaysuntold.worldgen.head.TrackExpansionHead;
import com.prilevik.railwaysuntold.worldgen.integration.create.CreateTrackBackend;
import com.prilevik.railwaysuntold.worldgen.placement.TrackExpansionOrchestrator;
import com.prilevik.railwaysuntold.worldgen.placement.TrackPlacementSavedData;
import com.prilevik.railwaysuntold.worldgen.placement.TrackPlacerRegistry;
import com.prilevik.railwaysuntold.worldgen.placement.placer.BezierPlacementRequest;
import com.prilevik.railwaysuntold.worldgen.village.util.NaturalBlockClassifier;

import fuzs.forgeconfigapiport.api.config.v2.ForgeConfigRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.fml.config.ModConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With default_tracks naming Immersive Railroading, the network is laid as IR pieces that read back as built. */
class IRTrackBackendTest {

    /**
     * A fresh directory for each test. It holds ir.toml and the world save folders, and its
     * defaults path is what restore() re-registers.
     */
    @TempDir
    Path dir;

    @AfterEach
    void restore() {
        // The loaded flag and the config have to be reset before initialize runs, because
        // initialize chooses the active backend from them. A seed-0 server with no save directory
        // is enough for that choice.
        FabricLoader.getInstance().setModLoaded(IRTrackBackend.MOD_ID, false);
        ForgeConfigRegistry.INSTANCE.register("railwaysuntold", ModConfig.Type.COMMON, Config.SPEC,
            dir.resolve("defaults/config.toml").toString());
        TrackBackends.initialize(new MinecraftServer(0L, null)); // back to Create for the other tests
    }

    @Test
    void straightCurveAndSwitchAreBuiltAsIrRailAndReadBack() throws Exception {
        // Must come before initialize so that the IR config and the loaded flag are already in
        // place when the backend is chosen.
        useIr();
        // Both backends are registered, so the next assertion shows that the configured choice
        // wins over Create.
        TrackBackends.register("create", "create", CreateTrackBackend::new);
        TrackBackends.register(IRTrackBackend.ID, IRTrackBackend.MOD_ID, IRTrackBackend::new);
        MinecraftServer server = new MinecraftServer(7L, dir.resolve("world"));
        TrackBackends.initialize(server);
        assertEquals(IRTrackBackend.ID, TrackBackends.active().id(), "default_tracks picks IR among installed backends");

        ServerLevel level = server.overworld();
        // The track is laid at the surface height of column (8, 8).
        int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, 8, 8);
        // Gives a = (8, y, 8), b = (32, y, 8) and c = (56, y, 32): a 24-block straight east, then
        // a curve covering 24 blocks east and 24 south.
        BlockPos a = new BlockPos(8, y, 8), b = a.relative(Direction.EAST, 24), c = b.offset(24, 0, 24);
        // No chunks are loaded yet, so the placement reports needsRetry instead of success.
        assertTrue(TrackBackends.placeStraight(level, a, b, Direction.EAST, UUID.randomUUID()).needsRetry,
            "nothing is built into unloaded chunks");
        // Loads chunks cx -2..6 and cz -4..6, which is blocks x -32..111 and z -64..111. That
        // covers a, b, c and the switch at z 48 with its lever at z 49.
        for (int cx = -2; cx <= 6; cx++) {
            for (int cz = -4; cz <= 6; cz++) level.getChunk(cx, cz);
        }

        // Straight: every cell from a to b is IR rail belonging to one piece.
        assertTrue(TrackBackends.placeStraight(level, a, b, Direction.EAST, UUID.randomUUID()).success);
        // i runs 0..24 inclusive, so both ends a and b must be rail, 25 cells in all.
        for (int i = 0; i <= 24; i++) assertRail(level, a.relative(Direction.EAST, i));
        BlockState rail = level.getBlockState(a);
        // IR rail counts as natural ground for the classifier, so station placement does not treat
        // the network's own rails as a building.
        assertTrue(NaturalBlockClassifier.isNaturalBlock(rail, rail.getBlock()),
            "the network's own rails are no building in the way of a station's approach or platform");

        // Curve: leaves b eastwards, arrives at c heading south; its cells are rail and end at c.
        BezierConnectionResult curve = TrackBackends.placeCurve(level,
            BezierPlacementRequest.builder(b, c, Direction.EAST, Direction.SOUTH).build());
        assertTrue(curve.success);
        // The footprint is rebuilt from the returned connection starting at b, and its last cell
        // has to be c.
        List<BlockPos> cells = TrackBackends.curveFootprint(curve.bezierConnection, b);
        cells.forEach(cell -> assertRail(level, cell));
        assertEquals(c, cells.get(cells.size() - 1));
        // b+6 east is (38, y, 8) and c−6 north is (56, y, 26). Rail in line with each heading six
        // blocks from either end shows that the curve is tangent at both ends.
        assertTrue(cells.contains(b.relative(Direction.EAST, 6)) && cells.contains(c.relative(Direction.NORTH, 6)), "tangent to both headings: " + cells);

        // Native switch: a turnout leaving a straight northwards, with its lever on the other side.
        BlockPos origin = a.relative(Direction.SOUTH, 40);
        // Requests a switch at origin (8, y, 48) with the through line running east, the branch
        // going north, and a length of 20.
        NativeSwitchResult turnout = TrackBackends.placeNativeSwitch(level,
            new NativeSwitchRequest(origin, Direction.EAST, Direction.NORTH, 20, UUID.randomUUID(), UUID.randomUUID()));
        assertEquals(NativeSwitchResult.Status.SUCCESS, turnout.status);
        // The through end lies 20 east at (28, y, 48). The branch end is also 20 east but 20
        // north, at (28, y, 28).
        assertEquals(origin.relative(Direction.EAST, 20), turnout.throughEndpoint);
        assertEquals(origin.offset(20, 0, -20), turnout.branchEndpoint);
        assertRail(level, turnout.throughEndpoint);
        assertRail(level, turnout.branchEndpoint);
        // The IR tile at the origin is the parent piece, and its settings must mark it as a
        // switch.
        TileRail parent = World.get(level).getBlockEntity(new Vec3i(origin.getX(), origin.getY(), origin.getZ()), TileRail.class);
        assertEquals(TrackItems.SWITCH, parent.info.settings.type);
        // Searches x offsets 0..20 at z+1, the south side, which is away from the north-going
        // branch.
        assertTrue(IntStream.rangeClosed(0, 20).anyMatch(i -> level.getBlockState(origin.offset(i, 0, 1)).is(Blocks.LEVER)),
            "a lever beside the through track, away from the branch");
    }

    @Test
    void aRestoredHeadGrowsThroughIrTrack() throws Exception {
        MinecraftServer server = new MinecraftServer(2L, dir.resolve("world"));
        // z -120 lies in chunk -8, well inside the loaded band cz -10..-6. x -600 lies in chunk
        // -38.
        TrackExpansionHead head = restoredIrHead(server, new BlockPos(-600, 0, -120));
        // The configured maximum slope ratio must equal exactly 1 / IR slope run, within 1e-9.
        assertEquals(1.0 / RailwaysUntoldConfig.getIrSlopeRun(), RailwaysUntoldConfig.getMaxSlopeRatio(), 1e-9,
            "slopes keep to IR's grade");
        // Under that grade the validator rejects the pair (20, 2).
        assertFalse(SlopeValidator.isValidSlope(20, 2));

        // Ticks the server for three times the orchestrator's step interval, giving the restored
        // head time to take steps.
        for (int t = 0; t < 3 * TrackExpansionOrchestrator.STEP_INTERVAL_TICKS; t++) server.tickServer();

        // The live head must now be more than 16 blocks east of where it started, and that start
        // cell must be IR rail.
        assertTrue(head.getPosition().getX() > head.getOutwardOrigin().getX() + 16, "the head moved east: " + head);
        assertRail(server.overworld(), head.getOutwardOrigin());
        server.stopServer();
    }

    /** Rails reaching past the shape into a chunk not loaded yet make the head wait for it, not fail. */
    @Test
    void aHeadWaitsForTheChunkItsRailsReachInto() throws Exception {
        MinecraftServer server = new MinecraftServer(2L, dir.resolve("edge"));
        // z -81 is the last row of chunk -6 (z -96..-81). Rails reaching even one block further
        // south enter chunk -5, which restoredIrHead never loads.
        TrackExpansionHead head = restoredIrHead(server, new BlockPos(-600, 0, -81));

        for (int t = 0; t < 3 * TrackExpansionOrchestrator.STEP_INTERVAL_TICKS; t++) server.tickServer();

        // The head must list chunk z -5 as one it waits for, and it must not be marked complete,
        // so waiting is not treated as failure.
        assertTrue(head.context().waitingChunks().stream().anyMatch(c -> c.z == -5), "waits for the chunk beside its rails");
        assertFalse(head.isComplete());
        server.stopServer();
    }

    /** A head saved at the surface above {@code at}, restored on a server start with IR pinned and chunks around it loaded. */
    private TrackExpansionHead restoredIrHead(MinecraftServer server, BlockPos at) throws Exception {
        ModTestHost.init();
        useIr();
        ServerLevel level = server.overworld();
        // Loads cx -40..-33 and cz -10..-6, which is blocks x -640..-513 and z -160..-81, around
        // both test positions.
        for (int cx = -40; cx <= -33; cx++) {
            for (int cz = -10; cz <= -6; cz++) level.getChunk(cx, cz);
        }
        // The head's y comes from the surface heightmap at the given column; the y of at is
        // ignored.
        BlockPos origin = new BlockPos(at.getX(), level.getHeight(Heightmap.Types.WORLD_SURFACE, at.getX(), at.getZ()), at.getZ());
        TrackExpansionHead saved = new TrackExpansionHead(UUID.randomUUID(), 1, origin, Direction.EAST);
        // Pins IR in the level's backend data and stores the head as already initiated eastward,
        // before the start events read that data.
        TrackBackendSavedData.get(level).pin(IRTrackBackend.ID);
        TrackPlacementSavedData data = TrackPlacementSavedData.get(level);
        data.markInitiated(Direction.EAST);
        data.setHeads(List.of(HeadSaveData.fromHead(saved)), 2);
        // STARTING and then STARTED are fired in that order, as in a real start. Afterwards IR
        // must be the active backend.
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        assertEquals(IRTrackBackend.ID, TrackBackends.active().id());
        // Returns the live head the registry rebuilt, looked up by the saved head's id, not the
        // saved copy.
        return TrackPlacerRegistry.get(level).getHeadManager().getHead(saved.getHeadId());
    }

    /**
     * Writes a config whose default_tracks names immersive_railroading, registers it as the COMMON
     * config and marks the IR mod as loaded.
     */
    private void useIr() throws Exception {
        Path toml = dir.resolve("ir.toml");
        Files.writeString(toml, "[general]\ndefault_tracks = \"immersive_railroading\"\n");
        ForgeConfigRegistry.INSTANCE.register("railwaysuntold", ModConfig.Type.COMMON, Config.SPEC, toml.toString());
        FabricLoader.getInstance().setModLoaded(IRTrackBackend.MOD_ID, true);
    }

    private static void assertRail(ServerLevel level, BlockPos cell) {
        assertTrue(TrackBackends.isTrackBlock(level.getBlockState(cell)), "IR rail at " + cell);
        assertNotNull(World.get(level).getBlockEntity(new Vec3i(cell.getX(), cell.getY(), cell.getZ()), TileRailBase.class),
            "rail tile at " + cell);
        // The block beneath each rail cell must have a sturdy top face, so every rail has support.
        assertTrue(level.getBlockState(cell.below()).isFaceSturdy(level, cell.below(), Direction.UP), "support under " + cell);
    }
}
